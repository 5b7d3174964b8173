/*
 * Lists one entry per settings screen and opens the screen for the tapped key in SettingsActivity.
 * Keys it does not handle go to the default preference handling.
 */
package at.gallavel.emerec.mobile.preferences

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import at.gallavel.emerec.mobile.R

/**
 * The settings home: one entry per settings screen, each opened through SettingsActivity.showFragment.
 */
class MainSettingsFragment : PreferenceFragmentCompat() {

    private lateinit var activity: SettingsActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a SettingsActivity; any other host makes this cast throw.
        activity = context as SettingsActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_main, rootKey)
    }

    override fun onResume() {
        super.onResume()
        // The title is set again on each resume, because the child screens set their own titles
        // and Back returns here.
        activity.supportActionBar?.setTitle(R.string.pref_settings_title)
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Unknown keys return through super, so those preferences keep their default click
        // handling.
        val fragment: Fragment = when (preference.key) {
            "account" -> AccountSettingsFragment()
            "notifications" -> NotificationPreferencesFragment()
            "navigation" -> NavigationSettingsFragment()
            "position_sharing" -> PositionSharingSettingsFragment.newInstance()
            "advanced" -> AdvancedSettingsFragment()
            "help" -> HelpSettingsFragment()
            else -> return super.onPreferenceTreeClick(preference)
        }
        activity.showFragment(fragment)
        return true
    }
}
