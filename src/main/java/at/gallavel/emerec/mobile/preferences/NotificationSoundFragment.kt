/*
 * Shows three radio choices, preselected from the stored sound. On OK it stores the choice, sends
 * it to the server and shows its label as the summary. For a custom sound it then opens the system
 * ringtone picker on the target fragment, which handles the result.
 */
package at.gallavel.emerec.mobile.preferences

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.preference.PreferenceDialogFragmentCompat
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.StartupSync

/**
 * Dialog of NotificationSoundPreference: ringtone, siren or a custom sound. A custom sound is picked
 * with the ringtone picker, whose result (request code 5) the target fragment stores.
 */
class NotificationSoundFragment : PreferenceDialogFragmentCompat() {

    private lateinit var settingsActivity: SettingsActivity
    private lateinit var group: RadioGroup

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Sets the activity again on attach, because a dialog restored after recreation is not
        // built through newInstance.
        settingsActivity = context as SettingsActivity
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        group = view.findViewById(R.id.sound_radioGroup)
        // An unknown or unset stored value preselects the siren.
        group.check(when (AppPreferences.getNotificationSound(settingsActivity)) {
            "ringtone_sound" -> R.id.sound_notification
            "custom_sound" -> R.id.sound_custom
            else -> R.id.sound_sirene
        })
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // Cancelling leaves the stored sound and the summary unchanged.
        if (!positiveResult) return
        val sound = when (group.checkedRadioButtonId) {
            R.id.sound_notification -> "ringtone_sound"
            R.id.sound_custom -> "custom_sound"
            else -> "sirene_sound"
        }
        AppPreferences.setNotificationSound(settingsActivity, sound)
        StartupSync.instance.sendSetting(settingsActivity, "notification_sound", sound)
        // The summary uses the checked radio button's label, so it follows the current language.
        preference.summary = group.findViewById<RadioButton>(group.checkedRadioButtonId).text
        if (sound == "custom_sound") {
            val current = AppPreferences.getCustomSoundPath(settingsActivity)
            val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.pref_push_notification_sound_custom))
            // The picker marks the sound already chosen, if a path is stored.
            if (current.isNotEmpty()) intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current))
            // Request code 5 is the one the target fragment checks for. Without a target fragment
            // the picker is not opened, yet custom_sound is already stored.
            targetFragment?.startActivityForResult(intent, 5)
        }
    }

    companion object {
        fun newInstance(key: String?, activity: SettingsActivity): NotificationSoundFragment {
            val fragment = NotificationSoundFragment()
            fragment.settingsActivity = activity
            fragment.arguments = Bundle().apply { putString(ARG_KEY, key) }
            return fragment
        }
    }
}
