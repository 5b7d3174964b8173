/*
 * Binds the radio group and the seek bar from the stored mode and percent, and on OK stores both,
 * sends both to the server and shows the mode's label as the summary. The storage and sync keys
 * are open members, so a subclass can reuse the same dialog for another sound.
 */
package at.gallavel.emerec.mobile.preferences

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.preference.PreferenceDialogFragmentCompat
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.StartupSync

/**
 * Dialog of VolumePreference: the alert sound is muted, at ringtone volume or at a custom volume
 * (percent). The choice is stored, synced and shown as the summary.
 */
open class VolumeFragment : PreferenceDialogFragmentCompat() {

    private lateinit var group: RadioGroup
    private lateinit var seekBar: SeekBar

    /**
     * The server keys for the mode and the percent; a subclass overrides them together with the
     * accessors below.
     */
    protected open val modeKey = "notification_sound_volume"
    protected open val valueKey = "custom_volume_value"
    protected open fun mode(context: Context): String = AppPreferences.getNotificationSoundVolume(context)
    protected open fun percent(context: Context): Int = AppPreferences.getCustomVolumeValue(context)

    protected open fun store(context: Context, mode: String, percent: Int) {
        AppPreferences.setNotificationSoundVolume(context, mode)
        AppPreferences.setCustomVolumeValue(context, percent)
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        group = view.findViewById(R.id.volume_radioGroup)
        seekBar = view.findViewById(R.id.volume_seekBar)
        // An unknown stored mode preselects the ringtone volume.
        group.check(when (mode(requireContext())) {
            "mute_volume" -> R.id.mute_volume
            "custom_volume" -> R.id.custom_volume
            else -> R.id.ringtone_volume
        })
        // The seek bar is filled whatever the mode, so the custom percent is still there when the
        // user switches to custom.
        seekBar.progress = percent(requireContext())
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (!positiveResult) return
        val mode = when (group.checkedRadioButtonId) {
            R.id.mute_volume -> "mute_volume"
            R.id.custom_volume -> "custom_volume"
            else -> "ringtone_volume"
        }
        val context = requireContext()
        // The seek bar value is stored for every mode, so the custom percent survives a switch to
        // mute or ringtone.
        store(context, mode, seekBar.progress)
        // Mode and percent are sent as two separate settings under the keys of this class or its
        // subclass.
        StartupSync.instance.sendSetting(context, modeKey, mode)
        StartupSync.instance.sendSetting(context, valueKey, seekBar.progress)
        preference.summary = group.findViewById<RadioButton>(group.checkedRadioButtonId).text
    }

    companion object {
        fun newInstance(key: String?): VolumeFragment {
            val fragment = VolumeFragment()
            fragment.arguments = Bundle().apply { putString(ARG_KEY, key) }
            return fragment
        }
    }
}
