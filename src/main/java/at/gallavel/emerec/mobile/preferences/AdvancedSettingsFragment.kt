/*
 * Builds the advanced settings screen from R.xml.pref_advanced and binds each switch to values
 * stored through AppPreferences. onCreatePreferences first prepares the alarm manager and a
 * broadcast PendingIntent for AlarmReceiver, then inflates the XML, then wires every preference.
 * Each change listener writes the new value back, and some also forward it through
 * StartupSync.sendSetting. The reconnect switch either schedules a wakeup alarm one minute ahead
 * or cancels it. The host must be a SettingsActivity, because every setup step and listener uses
 * mActivity.
 */
package at.gallavel.emerec.mobile.preferences

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.alarms.AlarmReceiver
import at.gallavel.emerec.mobile.alarms.AlarmScheduler
import at.gallavel.emerec.mobile.navigation.NavigationLauncher
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.StartupSync

class AdvancedSettingsFragment : PreferenceFragmentCompat() {

    private lateinit var mActivity: SettingsActivity

    private lateinit var alarmIntent: PendingIntent

    private var alarmManager: AlarmManager? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws if the host activity is not a SettingsActivity, so attaching this
        // fragment anywhere else fails immediately.
        mActivity = context as SettingsActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, AlarmReceiver::class.java)
        // The same intent and request code 0 always yield a matching PendingIntent, so cancel
        // later removes the alarm set here, even one set by an earlier instance.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        setPreferencesFromResource(R.xml.pref_advanced, rootKey)

        // This must come after setPreferencesFromResource, because findPreference returns null
        // before inflation; the safe calls then make every setup step a no-op.
        setupPreferences()
    }

    /**
     * Any preference dialog on this screen opens MapStyleDialogFragment for the clicked key, with
     * this fragment as its target.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        val f = MapStyleDialogFragment.newInstance(preference?.key)

        f.setTargetFragment(this, 0)
        f.show(parentFragmentManager, "android.support.v7.preference.PreferenceFragment.DIALOG")
    }

    override fun onResume() {
        super.onResume()

        mActivity.supportActionBar?.setTitle(R.string.pref_advanced_settings_title)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupPreferences() {
        setupReconnectFcm()
        setupUpdateGuide()
        setupHiddenOperationObjects()
        setupCloseMapTrip()
        setupMapStyle()
    }

    private fun setupMapStyle() {
        val mapStyle = findPreference<MapStylePreference>("map_style")

        // Any stored value other than these three leaves the summary as defined in the XML.
        when (AppPreferences.getMapStyle(mActivity)) {
            "map_style_device" -> mapStyle?.setSummary(R.string.map_style_device)
            "map_style_dark" -> mapStyle?.setSummary(R.string.map_style_dark)
            "map_style_light" -> mapStyle?.setSummary(R.string.map_style_light)
        }
    }

    private fun setupCloseMapTrip() {
        val category = findPreference<PreferenceCategory>("close_maptrip_category")

        val pref = findPreference<SwitchPreference>("close_maptrip")

        // The category is hidden when MapTrip is absent, but its switch still gets its listener
        // and checked state.
        category?.isVisible = NavigationLauncher.isMapTripInstalled(mActivity)

        pref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                // SwitchPreference passes a Boolean, so the string round trip yields true only for
                // "true".
                val close = newValue.toString().toBoolean()

                AppPreferences.setCloseMaptrip(mActivity, close)

                // Returning true accepts the change, so the switch also updates its own state.
                return true
            }
        }

        // Setting isChecked in code does not fire the change listener, so this only syncs the UI
        // with the stored value.
        pref?.isChecked = AppPreferences.getCloseMaptrip(mActivity)
    }

    private fun setupHiddenOperationObjects() {
        val pref = findPreference<SwitchPreference>("show_hidden_operation_objects")

        pref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                val enabled = newValue.toString().toBoolean()

                AppPreferences.setShowHiddenOperationObjects(mActivity, enabled)

                // The value is forwarded under the same key string as the preference.
                StartupSync.instance.sendSetting(mActivity, "show_hidden_operation_objects", enabled)

                return true
            }
        }

        pref?.isChecked = AppPreferences.getShowHiddenOperationObjects(mActivity)
    }

    private fun setupReconnectFcm() {
        val pref = findPreference<SwitchPreference>("reconnect_fcm")

        pref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                val isReconnectEnabled = newValue.toString().toBoolean()

                AppPreferences.setReconnectFcm(mActivity, isReconnectEnabled)

                if (isReconnectEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The delay is 1 * (60 * 1000) = 60000 ms of elapsed realtime, which keeps
                        // counting while the device sleeps, and the alarm wakes the device. From
                        // API 23 on, the alarm is exact and fires even in Doze.
                        alarmManager?.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * (60 * 1000), alarmIntent)
                    }
                    else {
                        alarmManager?.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1 * (60 * 1000), alarmIntent)
                    }
                }
                else {
                    // Turning the switch off cancels any pending alarm for alarmIntent and
                    // disables the boot receiver; turning it on does not re-enable the receiver
                    // here.
                    alarmManager?.cancel(alarmIntent)

                    AlarmScheduler.disableBootReceiver(mActivity)
                }

                // The setting is sent in both branches, after the alarm has been changed.
                StartupSync.instance.sendSetting(mActivity, "reconnect_fcm", isReconnectEnabled)

                return true
            }
        }

        pref?.isChecked = AppPreferences.getReconnectFcm(mActivity)
    }

    private fun setupUpdateGuide() {
        val pref = findPreference<SwitchPreference>("update_guide")

        // Checked only while neither of the update hints has been shown yet
        pref?.isChecked = !AppPreferences.getShowedMainAppChanges(mActivity) && !AppPreferences.getShowedFeedFeature(mActivity)

        pref?.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                val isUpdateGuideEnabled = newValue.toString().toBoolean()

                // Enabling clears both flags so both hints show again; disabling marks both as
                // shown. For example, if only one hint was shown, the switch appears unchecked,
                // and turning it on resets both flags.
                if (isUpdateGuideEnabled) {
                    AppPreferences.setShowedMainAppChanges(mActivity, false)
                    AppPreferences.setShowedFeedFeature(mActivity, false)
                } else {
                    AppPreferences.setShowedMainAppChanges(mActivity, true)
                    AppPreferences.setShowedFeedFeature(mActivity, true)
                }

                return true
            }
        }
    }
}
