/*
 * Shows a help screen of preferences. Its version entry shows the app version followed by a
 * coloured dot for the socket connection state, and its other entries open web pages or an email
 * composer. When preferences are created, it registers itself as the listener of the shared
 * RealtimeSession, inflates the XML and wires the click handlers. onChanged then rebuilds the
 * version summary on the UI thread each time the connection changes, and onDestroy removes the
 * listener. The activity reference comes from onAttach, which runs before onCreatePreferences, so
 * setup code can use it.
 */
package at.gallavel.emerec.mobile.preferences

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.widget.Toast

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.DividerItemDecoration

import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.CachedImageSpan
import at.gallavel.emerec.mobile.navigation.RealtimeSession
import at.gallavel.emerec.mobile.service.socket.ChangeCallback

class HelpSettingsFragment : PreferenceFragmentCompat(), ChangeCallback {

  private lateinit var settingsActivity: SettingsActivity
  private var connectionManager: RealtimeSession? = null
  /**
   * Counts taps on the version entry for this fragment instance and goes back to 0 each time it
   * reaches 20.
   */
  private var tapCount = 0

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

    this.connectionManager = RealtimeSession.getInstance()
    // Lets connection changes reach onChanged; onDestroy clears this, so the session stops calling
    // a destroyed fragment.
    this.connectionManager?.setSocketConnectionListener(this)
    setPreferencesFromResource(R.xml.pref_help, rootKey)
    setupPreferences()
  }

  override fun onResume() {
    super.onResume()
    settingsActivity.supportActionBar?.setTitle(R.string.pref_help_title)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onDestroy() {
    this.connectionManager?.setSocketConnectionListener(null)
    this.connectionManager = null
    super.onDestroy()
  }

  /**
   * Builds the version text followed by a green or red dot showing the socket connection state
   */
  private fun buildVersionSummary(): SpannableString {
    // The two trailing spaces matter: the span at the last index replaces the final space with the
    // dot. For example, "1.2" becomes "1.2  " of length 5, and the dot covers index 4 to 5.
    val string = SpannableString("${AppUtils.getAppVersion(settingsActivity)}  ")
    // ImageSpan draws a drawable inside its bounds, so the 14dp size converted to pixels is set
    // before the span is built.
    val circleSize = AppUtils.dpToPx(14f, settingsActivity).toInt()
    val icon =
        if (settingsActivity.isSocketConnected()) settingsActivity.getDrawable(R.drawable.ic_circle_green)!!
        else settingsActivity.getDrawable(R.drawable.ic_circle_red)!!
    icon.setBounds(0, 0, circleSize, circleSize)
    val span = CachedImageSpan(icon, settingsActivity)
    string.setSpan(span, string.length - 1, string.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
    return string
  }

  private fun setupPrivacyPolicy() {
    findPreference<Preference>("privacy_policy")?.setOnPreferenceClickListener {
      openUrl("https://connected.vendor.example/docs/en/privacy.html")
      // Returning false reports the click as not consumed by this listener.
      return@setOnPreferenceClickListener false
    }
  }

  private fun setupSupport() {
    findPreference<Preference>("support")?.setOnPreferenceClickListener {
      sendSupportEmail()
      return@setOnPreferenceClickListener false
    }
  }

  private fun setupTerms() {
    findPreference<Preference>("terms_conditions")?.setOnPreferenceClickListener {
      openUrl("https://www.vendor.example/agb")
      return@setOnPreferenceClickListener false
    }
  }

  private fun setupVersionPreference() {
    findPreference<Preference>("version")?.setOnPreferenceClickListener {
      tapCount++
      if (tapCount >= 20) {
        tapCount = 0
        val developerMode = !AppPreferences.getDeveloperModeEnabled(settingsActivity)
        AppPreferences.setDeveloperModeEnabled(settingsActivity, developerMode)
        val msg = if (developerMode) "Developer Mode enabled" else "Developer Mode disabled"
        Toast.makeText(settingsActivity, msg, Toast.LENGTH_LONG).show()
      }
      return@setOnPreferenceClickListener false
    }
    findPreference<Preference>("version")?.summary = ""
    // Also runs from onChanged, so the dot follows the current connection state.
    findPreference<Preference>("version")?.summary = buildVersionSummary()
  }

  private fun openUrl(uri: String) {
    val openURL = Intent(Intent.ACTION_VIEW)
    openURL.data = Uri.parse(uri)
    startActivity(openURL)
  }

  private fun sendSupportEmail() {
    val emailIntent = Intent(Intent.ACTION_SENDTO)
    emailIntent.data = Uri.parse("mailto:")
    val sendIntent = Intent(Intent.ACTION_SEND)
    // ACTION_SEND carries the recipient and subject, while the mailto selector below limits
    // resolution to email apps.
    sendIntent.putExtra(Intent.EXTRA_EMAIL, Array(1) { "support@vendor.example" })
    sendIntent.putExtra(
        Intent.EXTRA_SUBJECT,
        settingsActivity.getString(R.string.support_mail_subject, AppUtils.getAppVersion(settingsActivity))
    )
    sendIntent.selector = emailIntent
    // If no app can handle the intent, the click does nothing.
    if (sendIntent.resolveActivity(settingsActivity.packageManager) != null) {
      startActivity(sendIntent)
    }
  }

  private fun setupPreferences() {
    setupVersionPreference()
    setupSupport()
    setupTerms()
    setupPrivacyPolicy()
  }

  override fun onChanged(connected: Boolean) {
    // The callback can arrive after the fragment is detached, when there is no valid activity to
    // update.
    if (!isAdded) {
      return
    }
    // The session may call from a background thread, and preference views must be changed on the
    // main thread.
    settingsActivity.runOnUiThread {
      setupVersionPreference()
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // listView exists only after the view is created, so the divider is added here.
    listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The cast fails with ClassCastException if any activity other than SettingsActivity hosts the
    // fragment.
    settingsActivity = context as SettingsActivity
  }
}
