/*
 * Shows the splash screen, then after a fixed delay sends the user to onboarding, to the main
 * screen, or to the settings screen stacked on top of the main screen. onCreate sets the layout
 * and calls startSplash, which posts navigateRunnable on handler before doing its other setup.
 * That other setup may launch StartupService, set preference defaults and log a one-time analytics
 * event. routeToNextScreen checks Play services before routing a stored account, and a recoverable
 * error is handed back through onActivityResult with request code 1001. onDestroy removes the
 * pending runnable.
 */
package at.gallavel.emerec.mobile

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import at.gallavel.emerec.mobile.database.MapObjectDao
import at.gallavel.emerec.mobile.logging.RequestLogger
import at.gallavel.emerec.mobile.model.DetailLevel
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.StartupSync
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity
import at.gallavel.emerec.mobile.preferences.SettingsActivity
import at.gallavel.emerec.mobile.service.StartupService

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.analytics.FirebaseAnalytics

class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Time between startSplash and routeToNextScreen: 3000 ms, that is 3 seconds.
         */
        private const val SPLASH_DELAY_MS: Long = 3000
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * posted routing runs on that thread.
     */
    private val handler = Handler()

    /**
     * Kept in a field so the same instance that is posted can be removed in onDestroy.
     */
    private val navigateRunnable = Runnable { routeToNextScreen() }

    /**
     * Cancels notification id 1113. Only the invite branch and the no-account branch of
     * routeToNextScreen call this.
     */
    private fun cancelNotification() {
        val nMgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nMgr.cancel(1113)
    }

    /**
     * Routing is posted first so the delay starts before the synchronous work below.
     */
    private fun startSplash() {
        RequestLogger.enableInfoLogging(false)
        RequestLogger.enableErrorLogging(false)

        handler.postDelayed(navigateRunnable, SPLASH_DELAY_MS)

        val authLegacy = AppPreferences.getAccountAuthLegacy(this)
        // !isNotEmpty() is isEmpty(), so this is the same signed-in test that routeToNextScreen
        // uses.
        if (!authLegacy.isNotEmpty() && AppPreferences.getAccountId(this) != null) {
            StartupService.launch(this, false, true)
        }

        initDefaultPreferences()
        trackHiddenOperations()
    }

    /**
     * Runs only while the stored type equals NONE, and it writes NORMAL, so it acts once. It sends
     * both settings and also stores share-location as false locally.
     */
    private fun initDefaultPreferences() {
        // Replace an unset location user type with the normal default
        if (AppPreferences.getLocationUserType(this) == DetailLevel.NONE.name) {
            AppPreferences.setLocationUserType(this, DetailLevel.NORMAL.name)
            StartupSync.instance.sendSetting(this, "share_location_permitted", false)
            StartupSync.instance.sendSetting(this, "location_user_type", DetailLevel.NORMAL.name)

            AppPreferences.setShareLocationPermitted(this, false)
        }
    }

    /**
     * Both the OK button and cancelling finish the activity, so there is no way forward from this
     * dialog.
     */
    private fun showPlayServicesError() {
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.splash_title)
            .setMessage(R.string.google_play_services_unavailable)
            .setNegativeButton(android.R.string.ok) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /**
     * Example: account id set, legacy auth empty, Play services OK, no invite, open invitation
     * false, no-firestation true. The result is OnboardingActivity with EXTRA_SHOW_NO_FIRESTATION.
     */
    private fun routeToNextScreen() {
        if (AppPreferences.getAccountId(this) != null && AppPreferences.getAccountAuthLegacy(this).isEmpty()) {
            val code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
            if (code != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(code))
                    // The result comes back in onActivityResult under 1001. The ?. skips showing
                    // when no dialog is returned.
                    GooglePlayServicesUtil.getErrorDialog(code, this, 1001)?.show()
                else
                    showPlayServicesError()
                // Returns without finish, so the splash stays open behind the dialog.
                return
            }
            // An intent counts as an invite if its action is "ACTION_INVITE" or if its data URI's
            // last path segment is "invite".
            val linkIntent = intent.takeIf { it.action == "ACTION_INVITE" } ?: intent.data?.let {
                if (it.lastPathSegment == "invite") intent else null
            }
            if (linkIntent != null) {
                // Invitation link: open the settings screen on top of the main screen
                cancelNotification()
                val deeplinkIntent = Intent(applicationContext, SettingsActivity::class.java).apply {
                    action = "ACTION_INVITE"
                    data = intent.data
                }
                // Builds a back stack with MainActivity below SettingsActivity, so Back from
                // settings lands on the main screen.
                startActivities(arrayOf(
                    Intent(applicationContext, MainActivity::class.java),
                    deeplinkIntent,
                ))
                finish()
                // Clears the invite markers so that a later read of this intent no longer matches
                // the invite check.
                intent.action = null
                intent.data = null
                return
            }

            // Checks run in this order: open invitation, then no firestation or demo org, then the
            // main screen. Only the main screen receives the incoming extras, and the onboarding
            // screens get its data URI.
            val nextIntent = if (AppPreferences.getOpenInvitation(this)) {
                Intent(applicationContext, OnboardingActivity::class.java).apply {
                    data = intent.data
                    putExtra("EXTRA_SHOW_INVITATIONS", true)
                }
            } else if (AppPreferences.getNoFirestation(this) || AppPreferences.getDemoOrg(this)) {
                Intent(applicationContext, OnboardingActivity::class.java).apply {
                    data = intent.data
                    putExtra("EXTRA_SHOW_NO_FIRESTATION", true)
                }
            } else {
                Intent(applicationContext, MainActivity::class.java).apply { putExtras(intent) }
            }
            startActivity(nextIntent)
            finish()
        } else {
            // With no account id or with legacy auth set, this goes straight to onboarding without
            // any Play services check.
            cancelNotification()
            startActivity(Intent(applicationContext, OnboardingActivity::class.java).apply {
                data = intent.data
            })
            finish()
        }
    }

    /**
     * Runs only while the flag is set, then clears the flag. Example: 10 results with true and 7
     * with false log count "3".
     */
    private fun trackHiddenOperations() {
        if (AppPreferences.getTrackHiddenOperations(this)) {
            val ds = MapObjectDao(this).also { it.open() }
            val allOperations = ds.getOperations(true)
            val visibleOperations = ds.getOperations(false)
            ds.clear()

            val hiddenOperationCount = allOperations.size - visibleOperations.size
            val params = Bundle().apply {
                putString("count", hiddenOperationCount.toString())
                putString("showHiddenOperations", AppPreferences.getShowHiddenOperationObjects(this@SplashActivity).toString())
            }
            FirebaseAnalytics.getInstance(this).logEvent("hidden_operations", params)

            AppPreferences.setTrackHiddenOperations(this, false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only a cancelled result ends the splash. Any other result routes to the next screen
            // again.
            1001 -> if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, R.string.google_play_services_unavailable, Toast.LENGTH_LONG).show()
                finish()
            } else {
                // Routing again repeats the Play services check, so a still-failing check shows
                // another dialog.
                routeToNextScreen()
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(1)
        if (resources.configuration.screenLayout.and(15) <= 2)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_splash)
        startSplash()

        // findViewById needs the layout set above. SRC_IN paints the spinner white while keeping
        // its alpha.
        val progressBar = findViewById<ProgressBar>(ViewIds.progressBar)
        progressBar.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops routing from starting activities if the splash is destroyed before the 3 seconds
        // pass.
        handler.removeCallbacks(navigateRunnable)
    }
}
