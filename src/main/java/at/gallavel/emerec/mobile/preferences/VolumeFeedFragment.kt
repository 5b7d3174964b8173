/*
 * Reuses VolumeFragment's dialog and only swaps the preference accessors and the sync keys for the
 * feed sound.
 */
package at.gallavel.emerec.mobile.preferences

import android.content.Context
import android.os.Bundle
import at.gallavel.emerec.mobile.navigation.AppPreferences

/**
 * Dialog of VolumeFeedPreference: the same choice as VolumeFragment, for the feed sound.
 */
class VolumeFeedFragment : VolumeFragment() {

    /**
     * Sync keys sent to the server in place of the alert sound keys.
     */
    override val modeKey = "notification_feed_sound_volume"
    override val valueKey = "notification_feed_sound_volume_value"
    override fun mode(context: Context): String = AppPreferences.getNotificationFeedSoundVolume(context)
    override fun percent(context: Context): Int = AppPreferences.getNotificationFeedSoundVolumeValue(context)

    /**
     * Stores the mode and percent in the feed sound preferences instead of the alert sound ones.
     */
    override fun store(context: Context, mode: String, percent: Int) {
        AppPreferences.setNotificationFeedSoundVolume(context, mode)
        AppPreferences.setNotificationFeedSoundVolumeValue(context, percent)
    }

    companion object {
        fun newInstance(key: String?): VolumeFeedFragment {
            val fragment = VolumeFeedFragment()
            fragment.arguments = Bundle().apply { putString(ARG_KEY, key) }
            return fragment
        }
    }
}
