/*
 * Shows the account settings screen and wires its preferences to profile editing, logout,
 * invitations, account migration and, in developer mode, switching the server cluster. Logout runs
 * as a chain. A confirmation dialog unregisters push and shows a progress dialog, then sends a
 * broadcast. If location permission is missing it clears the session locally; otherwise it calls
 * logoutSession, then logout, then clears the session and restarts at the splash screen. A cluster
 * list is fetched silently when the view is created and reused by the endpoint picker. The host
 * activity, two lazily built progress dialogs and that list are shared by all the callbacks.
 */
package at.gallavel.emerec.mobile.preferences

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.DividerItemDecoration
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.SplashActivity
import at.gallavel.emerec.mobile.gcm_notifications.GcmRegistrar
import at.gallavel.emerec.mobile.model.Cluster
import at.gallavel.emerec.mobile.model.DeviceId
import at.gallavel.emerec.mobile.model.LogoutData
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.BroadcastAction
import at.gallavel.emerec.mobile.navigation.CachedImageSpan
import at.gallavel.emerec.mobile.navigation.LocationPermissionUtil
import at.gallavel.emerec.mobile.navigation.NotificationHelper
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity
import at.gallavel.emerec.mobile.rest.AccountHelper
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import at.gallavel.emerec.mobile.service.LocationTrackingService
import at.gallavel.emerec.mobile.service.StartupService
import com.facebook.FacebookSdk
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class AccountSettingsFragment: PreferenceFragmentCompat() {

    /**
     * Set in onAttach by casting the context, so attaching to any host other than SettingsActivity
     * throws. Network callbacks keep using it even after the fragment detaches.
     */
    private lateinit var activity: SettingsActivity

    /**
     * Built on first use and then reused for later logout attempts. The same is true of
     * endpointDialog for the cluster requests.
     */
    private var logoutDialog: ProgressDialog? = null
    private var endpointDialog: ProgressDialog? = null
    /**
     * Filled only by a successful fetchClusters, which clears it and replaces the contents.
     * showClusterDialog reads it by index, so names and GUIDs stay in step.
     */
    private lateinit var clusterList: ArrayList<Cluster>

    /**
     * Stateless listener that only closes the dialog; the "no" button of the logout error dialog
     * uses it.
     */
    private object DismissClickListener: DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface, i: Int) {
            dialogInterface.dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as SettingsActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.pref_account, rootKey)
        setupPreferences()
    }

    override fun onResume() {
        super.onResume()
        // The title is set again on every resume because other fragments shown in the same
        // activity can change it.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.pref_account)
        }
        // Rebuilt on each resume so the red dot follows the current open-invitation count after
        // returning from other screens.
        setupInvitationsPreference()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Initialized here, before any endpoint click can read it. A recreated view starts again
        // with an empty list.
        clusterList = ArrayList()
        // Background prefetch with showPicker false, so it shows no progress dialog, no picker and
        // no snackbar on failure.
        fetchClusters(showPicker = false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    }

    // Appends a small red dot image after the title to mark pending items
    private fun appendRedDot(titleWithoutImage: String): SpannableString {
        // Two spaces are appended and the image span covers only the last one. For example,
        // "Invitations" becomes 13 characters, the span covers index 12 to 13, and one space
        // remains as a gap before the dot.
        val title = "$titleWithoutImage  "
        val s = SpannableString(title)
        // 14 dp is converted to pixels and used for both width and height, so the dot is square.
        val redDotSize = AppUtils.dpToPx(14f, activity)
        val redDot = activity.getDrawable(R.drawable.ic_circle_red)!!
        redDot.setBounds(0,0,redDotSize.toInt(),redDotSize.toInt())
        val span = CachedImageSpan(redDot, activity)
        s.setSpan(span, s.length -1 , s.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return s
    }

    private fun setupPreferences() {
        setupLogoutPreference()
        setupProfilePreference()
        setupMigrationPreference()
        setupEndpointsPreference()
    }

    private fun setupProfilePreference() {
        val pref = findPreference<AlphaPreference>("profile")
        // Migrated accounts get a dimmed row at 0.3 alpha, but it stays clickable and the click
        // shows a snackbar instead of opening the editor.
        pref?.setAlpha(if (AppPreferences.getMigratedAccount(activity)) 0.3f else 1f)
        pref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            if (AppPreferences.getMigratedAccount(activity)) {
                activity.showSnackbar(getString(R.string.pref_account_migration_snackbar_text), false)
            } else {
                activity.showFragment(EditProfileFragment.newInstance())
            }
            // Returning false leaves the click unconsumed, so any default preference handling
            // still runs.
            return@OnPreferenceClickListener false
        }
    }

    private fun setupLogoutPreference() {
        val pref = findPreference<AlphaPreference>("logout")
        // Same dimming rule as profile: a migrated account cannot log out from here.
        pref?.setAlpha(if (AppPreferences.getMigratedAccount(activity)) 0.3f else 1f)

        pref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            if (AppPreferences.getMigratedAccount(activity)) {
                activity.showSnackbar(getString(R.string.pref_account_migration_snackbar_text), false)
            } else {
                val alert = AlertDialog.Builder(activity)
                        .setTitle(R.string.pref_logout_title)
                        .setMessage(R.string.pref_logout_confirmation)
                        .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { dialog, which ->
                            AppConfig.setOfflineMode(activity, false)
                            val apiUrl = AppConfig.getApiUrl(activity)
                            val authToken  = AppPreferences.getAccountAuthLegacy(activity)
                            // Push unregistration uses the legacy auth token. It is started before
                            // startLogout and does not depend on the later server results.
                            val registrar = GcmRegistrar(activity, apiUrl, authToken)
                            registrar.unregister(activity)

                            startLogout()
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                alert.show()
            }

            return@OnPreferenceClickListener false
        }
    }

    private fun setupInvitationsPreference() {
        val pref = findPreference<Preference>("invitations")
        if (pref != null) {
            // Any positive count of open invitations marks the row with the red dot.
            val invitations = AppPreferences.getOpenInvitations(activity) > 0

            val title = if (invitations) {
                val prefString = getString(R.string.pref_invitation_title)
                appendRedDot(prefString)
            } else {
                getString(R.string.pref_invitation_title)
            }
            pref.title = title
        }

        // Set outside the null check but through a safe call, so a missing "invitations" key is
        // simply skipped.
        pref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            activity.showFragment(InvitationFragment.newInstance(false))
            return@OnPreferenceClickListener false
        }
    }

    private fun setupMigrationPreference() {
        val pref = findPreference<Preference>("migration")
        if (pref != null) {
            // The migrated flag drives both the red dot and visibility. Because the row is visible
            // only when migrated, a visible row always has the dot.
            val showNoticer = AppPreferences.getMigratedAccount(activity)

            val title = if (showNoticer) {
                val prefString = getString(R.string.pref_migration_title)
                appendRedDot(prefString)
            } else {
                getString(R.string.pref_migration_title)
            }
            pref.title = title
        }

        pref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Clears the posted notification with that id before leaving for onboarding.
            NotificationHelper.cancelNotification(activity, 111555)
            val intent = Intent(activity, OnboardingActivity::class.java)
            intent.action = "ACTION_MIGRATE"
            // NEW_TASK with CLEAR_TASK replaces the whole current task, settings included, with
            // onboarding in migrate mode.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            return@OnPreferenceClickListener false
        }
        pref?.isVisible = AppPreferences.getMigratedAccount(activity)
    }

    // Cluster endpoint switching, only shown in developer mode
    private fun setupEndpointsPreference() {
        val pref = findPreference<Preference>("endpoints")
        // Visibility is decided once, when preferences are created. Toggling developer mode takes
        // effect only when this fragment is rebuilt.
        pref?.isVisible = AppPreferences.getDeveloperModeEnabled(activity)

        pref?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // Reuses the prefetched list when it has entries. Otherwise it fetches again with the
            // picker, which adds progress and error feedback.
            if (clusterList.isNotEmpty()) {
                showClusterDialog()
            } else {
                fetchClusters(showPicker = true)
            }
            return@OnPreferenceClickListener false
        }
    }

    private fun startLogout() {
        if (logoutDialog == null) {
            logoutDialog = ProgressDialog(activity)

            logoutDialog?.setMessage(getString(R.string.logout_running))
            logoutDialog?.setTitle(getString(R.string.app_name))
            // Borrows the default indeterminate drawable from a throwaway ProgressBar so the
            // dialog matches the theme's spinner.
            val indeterminateDrawable = ProgressBar(activity).indeterminateDrawable
            logoutDialog?.setIndeterminateDrawable(indeterminateDrawable)
        }
        logoutDialog?.show()

        // Other components are notified that logout started before any local data or server state
        // changes.
        broadcastAction(BroadcastAction.LOGOUT_REQUESTED)

        // Without location permission the server calls are skipped entirely and only local data is
        // wiped. With permission, unregisterDevice leads into logoutFromServer.
        if (!LocationPermissionUtil.hasLocationPermission(activity)) {
            clearSessionAndNavigate()
            if (logoutDialog != null && logoutDialog?.isShowing == true) {
                logoutDialog?.dismiss()
            }
        } else {
            unregisterDevice()
        }
    }

    private fun broadcastAction(broadcastAction: BroadcastAction) {
        val i = Intent(broadcastAction.action)
        activity.sendBroadcast(i)
    }

    private fun unregisterDevice() {
        val retrofitWrapper = RetrofitFactory.instance
        val baseUrl = AppConfig.getApiUrl(activity)
        val retrofit = retrofitWrapper.createRetrofit(activity, baseUrl)
        val api = retrofit.create(EmerecApi::class.java)
        // The device id is read through the Facebook SDK's application context rather than the
        // fragment's activity.
        val device = DeviceId(AppPreferences.getDeviceId(FacebookSdk.getApplicationContext()))
        val call = api.logoutSession(device)
        // Both outcomes go on to logoutFromServer, so a failed session logout never blocks the
        // account logout.
        call?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object: SingleSubscriber<Void>() {
                    override fun onSuccess(t: Void?) {
                        logoutFromServer()
                    }

                    override fun onError(error: Throwable) {
                        logoutFromServer()
                    }
                })
    }

    private fun logoutFromServer() {
        val retrofitWrapper = RetrofitFactory.instance
        // Uses the account URL, unlike unregisterDevice, which talks to the API URL.
        val baseUrl = AppConfig.getAccountUrl(activity)
        val retrofit = retrofitWrapper.createRetrofit(activity, baseUrl)
        val api = retrofit.create(EmerecApi::class.java)
        // Sends the current auth token, not the legacy one used for push unregistration.
        val logoutData = LogoutData(AppPreferences.getAuthToken(activity))
        val call = api.logout(logoutData)
        call?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object: SingleSubscriber<Any>() {
                    override fun onSuccess(t: Any?) {
                        // The response can arrive after the fragment is detached; the session is
                        // still cleared through the activity this fragment was attached to.
                        if (!activity.isDestroyed && logoutDialog != null && logoutDialog?.isShowing == true) {
                            logoutDialog?.dismiss()
                        }

                        clearSessionAndNavigate()
                    }

                    // On failure nothing local is cleared. The error dialog lets the user keep the
                    // session or delete it locally anyway.
                    override fun onError(error: Throwable) {
                        if (logoutDialog != null && logoutDialog?.isShowing == true) {
                            logoutDialog?.dismiss()
                        }
                        showLogoutErrorDialog()
                    }
                })
    }

    private fun showEndpointProgress() {
        if (endpointDialog == null) {
            endpointDialog = ProgressDialog(activity)

            endpointDialog?.setMessage(getString(R.string.pref_endpoint_progress_message))
            endpointDialog?.setTitle(getString(R.string.app_name))
            val indeterminateDrawable = ProgressBar(activity).indeterminateDrawable
            endpointDialog?.setIndeterminateDrawable(indeterminateDrawable)
        }

        endpointDialog?.show()
    }

    private fun showClusterDialog() {
        // -1 means no row is preselected when the stored cluster GUID matches no entry.
        var selected = -1
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.pref_endpoint_dialog_title)
        val clusterNames = Array(clusterList.size) {clusterList[it].name}

        // Scans every entry, so if two clusters share the stored GUID the later index wins.
        for (i in clusterNames.indices) {
            if (clusterList[i].clusterGUID == AppPreferences.getClusterGuid(activity)) {
                selected = i
            }
        }

        builder.setSingleChoiceItems(clusterNames, selected) { _, which ->
            selected = which
        }

        builder.setPositiveButton(R.string.ok_label) { _, _ ->
            if (selected in clusterList.indices) {
                val clusterGuid = clusterList[selected].clusterGUID
                switchCluster(clusterGuid)
            }
        }
        builder.setNegativeButton(R.string.cancel_label, null)
        val dialog = builder.create()
        dialog.show()
    }

    private fun fetchClusters(showPicker: Boolean) {
        // The progress dialog appears only for user-initiated fetches, not the silent prefetch.
        if (showPicker) showEndpointProgress()

        val retrofit = RetrofitFactory.instance
        val baseUrl = AppConfig.getAccountUrl(activity)
        val welderApi = retrofit.createRetrofit(activity, baseUrl).create(EmerecApi::class.java)

        val call = welderApi.getClusters()
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: SingleSubscriber<List<Cluster>>() {
                    override fun onSuccess(clusters: List<Cluster>?) {
                        // A null body is treated like a failure and the list is left unchanged.
                        // The snackbar appears only when the user asked for the picker.
                        if (clusters != null) {
                            clusterList.clear()
                            clusterList.addAll(clusters)
                            // The picker opens first and the progress dialog is closed right
                            // after, so the picker ends up in front.
                            if (showPicker) showClusterDialog()
                            dismissEndpointDialogAndNotify(showSnackBar = false)
                        } else {
                            dismissEndpointDialogAndNotify(showSnackBar = showPicker)
                        }
                    }

                    override fun onError(error: Throwable) {
                        error.printStackTrace()
                        dismissEndpointDialogAndNotify(showSnackBar = showPicker)
                    }
                })
    }

    private fun switchCluster(clusterGuid: String) {
        // Reuses the endpoint progress dialog, and dismissEndpointDialogAndNotify closes it for
        // both outcomes.
        showEndpointProgress()

        val retrofit = RetrofitFactory.instance
        val baseUrl = AppConfig.getAccountUrl(activity)
        val welderApi = retrofit.createRetrofit(activity, baseUrl).create(EmerecApi::class.java)
        val call = welderApi.updateCluster(clusterGuid)
        call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: SingleSubscriber<Void>() {
                    override fun onSuccess(t: Void?) {
                        // After the server accepts the new cluster, startup runs again so the app
                        // picks up the change.
                        StartupService.launch(activity, false, false)
                        dismissEndpointDialogAndNotify(showSnackBar = false)
                    }

                    override fun onError(error: Throwable) {
                        error.printStackTrace()
                        dismissEndpointDialogAndNotify(showSnackBar = true)
                    }
                })
    }

    // Wipes local account data but keeps the device id, then restarts at the splash screen
    private fun clearSessionAndNavigate() {
        // The device id is read before the wipe and written back after it, so only account data is
        // lost.
        val deviceId = AppPreferences.getDeviceId(activity)
        AppPreferences.clearPreferences(activity)
        AppPreferences.setDeviceId(activity, deviceId)
        // Removes stored accounts, local data and location tracking, so nothing keeps running for
        // the old user.
        AccountHelper.instance.removeAccounts(activity)
        AppUtils.clearLocalData(activity)
        activity.stopService(Intent(activity, LocationTrackingService::class.java))
        // The isDestroyed check matters because this can run from a network callback after the
        // activity is gone.
        if (!activity.isDestroyed && logoutDialog != null && logoutDialog?.isShowing == true) {
            logoutDialog?.dismiss()
        }
        val intent = Intent(activity, SplashActivity::class.java)
        // CLEAR_TASK with NEW_TASK starts the splash screen in a fresh task, so back navigation
        // cannot return to account screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        activity.finish()
    }

    private fun showLogoutErrorDialog() {
        val dlg = AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.logout_error)
                .setPositiveButton(android.R.string.no, DismissClickListener)
                .setNeutralButton(R.string.token_preference_delete, object: DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        clearSessionAndNavigate()
                        dialogInterface.dismiss()
                    }
                })
        // Skips showing the dialog if the activity is already finishing, since a late callback
        // could otherwise try to show it on a closing window.
        if (!activity.isFinishing) dlg.show()
    }

    private fun dismissEndpointDialogAndNotify(showSnackBar: Boolean) {
        if (endpointDialog != null && endpointDialog?.isShowing == true) {
            endpointDialog?.dismiss()
        }

        // The view is null once this fragment's view is destroyed, for example when a late
        // response arrives. The check makes requireView safe.
        if (showSnackBar && view != null) {
            val message = getString(R.string.default_request_error_text)
            AppUtils.showSnackbar(activity, requireView(), message)
        }
    }
}
