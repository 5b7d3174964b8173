/*
 * Loads the notification settings screen from XML and binds each entry to the values kept in
 * AppPreferences, sending every change the user makes to StartupSync. onAttach must run first
 * because every setup step reads the host activity kept in mActivity. onCreatePreferences then
 * runs setupPreferences, which also creates the number picker dialog that
 * onDisplayPreferenceDialog later reuses. The ringtone picker and the notification policy access
 * settings screen report back through onActivityResult, which tells them apart by request code and
 * stores or re-reads the result.
 */
package at.gallavel.emerec.mobile.preferences

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.gcm_notifications.GcmRegistrar
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.StartupSync

/**
 * This fragment shows notification preferences only.
 */
class NotificationPreferencesFragment : PreferenceFragmentCompat() {
    /**
     * Assigned in onAttach by casting the context, so hosting this fragment in any activity other
     * than SettingsActivity throws a ClassCastException.
     */
    private lateinit var mActivity                    : SettingsActivity
    /**
     * Created once in setupRepetitionCount, and the same instance is shown again each time a
     * NumberPickerPreference dialog is requested.
     */
    private lateinit var voiceNumberPickerFragment    : NumberPickerPreferenceFragment

    /**
     * onActivityResult also checks the literal code 5 for the custom sound branch, so these two
     * codes must stay different from 5 and from each other.
     */
    private val feedSoundRequestCode                  : Int = 6
    private val policyAccessRequestCode               : Int = 7

//region LIFECYCLE =============================================================
    override fun onAttach(context: Context) {
        super.onAttach(context)

        this.mActivity                                  = context as SettingsActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.pref_notifications, rootKey)

        setupPreferences()
    }

    /**
     * Picks the dialog fragment by preference type, and builds a new fragment for every type
     * except the number picker, which reuses the stored one.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        var dialogFragment: PreferenceDialogFragmentCompat? = null

        if (preference is NotificationSoundPreference) {
            dialogFragment                              = NotificationSoundFragment.newInstance(preference.key, this.mActivity)
        } else if (preference is NumberPickerPreference) {
            dialogFragment                              = this.voiceNumberPickerFragment
        } else if (preference is VolumePreference) {
            dialogFragment                              = VolumeFragment.newInstance(preference.key)
        } else if (preference is VolumeFeedPreference) {
            dialogFragment                              = VolumeFeedFragment.newInstance(preference.key)
        }

        if (dialogFragment != null) {
            // The target fragment is how a PreferenceDialogFragmentCompat finds its preference
            // again, by calling back into this fragment with its key.
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(
                this.requireFragmentManager(),
                "android.support.v7.preference.PreferenceFragment.DIALOG")
        } else {
            // Any other preference type gets the library's default dialog handling.
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is set on every resume, so it returns after the ringtone picker or the system
        // settings screen closes.
        this.mActivity.supportActionBar?.setTitle(R.string.push_notifications)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // When data is null or carries no picked URI, uri is null and both ringtone branches are
        // skipped, leaving the stored sound unchanged.
        val uri                                         = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        val uriString                                   = uri?.toString()

        // Stores the custom sound URI together with its display title, then sends both to
        // StartupSync under separate keys.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK && uri != null && uriString != null) {
            val ringtone                                = RingtoneManager.getRingtone(this.mActivity, uri)
            val tone                                    = ringtone.getTitle(this.mActivity)

            AppPreferences.setCustomSoundPath(this.mActivity, uriString)
            AppPreferences.setCustomSoundName(this.mActivity, tone)

            StartupSync.instance.sendSetting(this.mActivity, "custom_sound_path", uriString)
            StartupSync.instance.sendSetting(this.mActivity, "custom_sound_name", tone)
        } else if (requestCode == this.feedSoundRequestCode && resultCode == Activity.RESULT_OK && uri != null && uriString != null) {
            // For the feed sound only the path is stored and synced, and the title is written
            // straight into the summary.
            val element                                 = this.findPreference<Preference>("notification_feed_sound")
            AppPreferences.setNotificationFeedSoundPath(this.mActivity, uriString)
            val ringtone                                = RingtoneManager.getRingtone(this.mActivity, uri)
            element?.summary                            = ringtone.getTitle(this.mActivity)

            StartupSync.instance.sendSetting(this.mActivity, "notification_feed_sound_path", uriString)
        } else if (requestCode == this.policyAccessRequestCode) {
            this.updatePolicyAccessState(this.findPreference("notification_policy_access"))
        }
    }
//endregion

//region SETUP =================================================================
    
    private fun updatePolicyAccessState(element: SwitchPreference?) {
        // isNotificationPolicyAccessGranted exists only from API 23 (M), so on older devices the
        // switch keeps its XML state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The fragment must be attached here, because a null context makes the cast to
            // NotificationManager throw.
            val manager                             = this.context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            element?.isChecked                      = manager.isNotificationPolicyAccessGranted
        }
    }
    
    private fun setupPolicyAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val element                             = this.findPreference<SwitchPreference>("notification_policy_access")
            this.updatePolicyAccessState(element)
            element?.isVisible                      = true
    
            // Holds the switch state from when setup ran, not from the most recent result.
            val oldChecked                          = element?.isChecked == true
    
            // A switch flips its own value before this listener runs; the listener sets it back to
            // oldChecked, so it only changes once onActivityResult reads the real grant after the
            // settings screen closes.
            element?.onPreferenceClickListener      = Preference.OnPreferenceClickListener {
                element?.isChecked                  = oldChecked
                this.startActivityForResult(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), this.policyAccessRequestCode)
                // Returning false leaves the click unconsumed, so the fragment's default click
                // handling still runs.
                return@OnPreferenceClickListener false
            }
        }
    }
    
    private fun setupVoiceResponse() {
        val element                                 = this.findPreference<SwitchPreference>("operation_voice_response")

        element?.isEnabled                          = true
        // The stored value is loaded before the listener is attached, so loading it is never sent
        // to StartupSync.
        element?.isChecked                          = AppPreferences.getOperationVoiceResponse(this.mActivity)
        element?.setOnPreferenceChangeListener { preference, newValue ->
            val switchValue                         = newValue as Boolean
            AppPreferences.setOperationVoiceResponse(this.mActivity, switchValue)
            StartupSync.instance.sendSetting(this.mActivity, "operation_voice_response", switchValue)
            // Returning true lets the switch also save the new value itself.
            true
        }
    }

    private fun setupFeedSound() {
        val element                                 = this.findPreference<Preference>("notification_feed_sound")

        // The stored path "default" stands for the system's default notification sound; any other
        // value is parsed as a URI.
        val ringtone                                = if (AppPreferences.getNotificationFeedSoundPath(this.mActivity) != "default") {
            RingtoneManager.getRingtone(this.mActivity, Uri.parse(AppPreferences.getNotificationFeedSoundPath(this.mActivity)))
        } else {
            RingtoneManager.getRingtone(this.mActivity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        // getRingtone returns null when the URI can't be resolved; the summary from the XML then
        // stays.
        if (ringtone != null) {
            element?.setDefaultValue(ringtone)
            element?.summary                        = ringtone.getTitle(this.mActivity)
        }

        // The picker hides the silent option, offers the system default and preselects the current
        // feed sound, so the user always picks an actual sound.
        element?.onPreferenceClickListener          = Preference.OnPreferenceClickListener {
            // Open the ringtone picker with the current feed sound preselected
            val uri                                     = if (AppPreferences.getNotificationFeedSoundPath(this.mActivity) != "default") {
                Uri.parse(AppPreferences.getNotificationFeedSoundPath(this.mActivity))
            } else {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            val intent                                  = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.pref_push_notification_feed_sound))
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri)


            // The chosen sound comes back to onActivityResult under feedSoundRequestCode.
            this.startActivityForResult(intent, this.feedSoundRequestCode)
            true
        }
    }

    /**
     * Only the summary is set here; the feed volume itself is edited in the VolumeFeedFragment
     * dialog.
     */
    private fun setupFeedSoundVolume() {
        val element                                 = this.findPreference<VolumeFeedPreference>("notification_feed_sound_volume")

        val value                                   = AppPreferences.getNotificationFeedSoundVolume(this.mActivity)

        this.applyVolumeSummary(element, value)
    }

    private fun setupPushNotification() {
        val preference                              = this.findPreference<SwitchPreference>("push_notification_enabled")

        preference?.onPreferenceChangeListener      = Preference.OnPreferenceChangeListener { ref, value ->
            val newValue                                = value.toString().toBoolean()
            val apiUrl                                  = AppConfig.getApiUrl(this.mActivity)
            val authenticationToken                     = AppPreferences.getAccountAuthLegacy(this.mActivity)
            // A new registrar is built on each toggle from the current API URL and legacy auth
            // token.
            val registrar                               = GcmRegistrar(this.mActivity, apiUrl, authenticationToken)

            if (newValue) {
                // The stored registration ID is emptied before registering.
                AppPreferences.setRegistrationId(this.mActivity, "")
                registrar.register(this.mActivity)
            } else {
                registrar.unregister(this.mActivity)
            }

            // The setting is sent to StartupSync right after register or unregister is called,
            // without checking the outcome.
            StartupSync.instance.sendSetting(this.mActivity, "push_notification_enabled", newValue)

            true
        }

        // Setting isChecked from code does not call the change listener, so loading the stored
        // value here does not register or unregister.
        preference?.isChecked                       = AppPreferences.getPushNotificationEnabled(this.mActivity)
    }

    private fun setupNotificationSound() {
        val element                                 = this.findPreference<NotificationSoundPreference>("notification_sound")

        // A stored value not matched below leaves the summary from the XML.
        when (AppPreferences.getNotificationSound(this.mActivity)) {
            "ringtone_sound"                        -> element?.setSummary(R.string.pref_push_notification_sound_notification)
            "sirene_sound"                          -> element?.setSummary(R.string.pref_push_notification_sound_sirene)
            "custom_sound"                          -> element?.setSummary(R.string.pref_push_notification_sound_custom)
        }
    }

    /**
     * Used for both volume preferences; an unmatched value leaves the existing summary in place.
     */
    private fun applyVolumeSummary(element: Preference?, value: String) {
        when (value) {
            "mute_volume"                           -> element?.setSummary(R.string.pref_push_notification_sound_volume_mute)
            "ringtone_volume"                       -> element?.setSummary(R.string.pref_push_notification_sound_volume_ringtone)
            "custom_volume"                         -> element?.setSummary(R.string.pref_push_notification_sound_volume_custom)
        }
    }

    private fun setupNotificationSoundVolume() {
        val element                                 = this.findPreference<VolumePreference>("notification_sound_volume")

        val value                                   = AppPreferences.getNotificationSoundVolume(this.mActivity)

        this.applyVolumeSummary(element, value)
    }

    private fun setupRepetitionCount() {
        val element                                 = this.findPreference<NumberPickerPreference>("operation_voice_response_repetition_count")

        element?.isEnabled                          = true
        // If the preference is missing, the key passed is null but the fragment is still created,
        // so the property is always set.
        this.voiceNumberPickerFragment              = NumberPickerPreferenceFragment.newInstance(element?.key)
        this.voiceNumberPickerFragment.value        = AppPreferences.getOperationVoiceResponseRepetitionCount(this.mActivity)
        // The count is padded and suffixed, so a stored count of 3 puts "    3x" into the title.
        element?.title                              = getString(R.string.pref_operation_voice_response_repetition_count, "    " + this.voiceNumberPickerFragment.value.toString() + "x")
        element?.setOnPreferenceChangeListener { ref, value ->
            AppPreferences.setOperationVoiceResponseRepetitionCount(this.mActivity, value as Int)
            ref?.title                              = getString(R.string.pref_operation_voice_response_repetition_count, "    " + value.toString() + "x")
            StartupSync.instance.sendSetting(this.mActivity, "operation_voice_response_repetition_count", value)
            true
        }
    }

    /**
     * setupRepetitionCount has to run here, before any number picker dialog can open; otherwise
     * reading voiceNumberPickerFragment throws UninitializedPropertyAccessException.
     */
    private fun setupPreferences() {
        this.setupPushNotification()
        this.setupNotificationSound()
        this.setupNotificationSoundVolume()
        this.setupFeedSound()
        this.setupFeedSoundVolume()
        this.setupVoiceResponse()
        this.setupRepetitionCount()
        this.setupPolicyAccess()
    }
//endregion
}
