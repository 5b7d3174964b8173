/*
 * Hosts the sign-in, sign-up and onboarding screens as fragments in one container and decides
 * which one is shown. showStart picks the first screen from the intent action, its extras and
 * whether an auth token is stored. The e-mail, Google and Facebook entry points all go through
 * signIn, which calls the account server on an io thread and handles the answer on the main
 * thread. A successful sign-in stores the tokens and profile in AppPreferences, loads the start
 * data and the invitations from the API server, and then showNextStep chooses the next screen from
 * preference flags. loginViewModel carries the form values and the last login error to the
 * fragments.
 */
package at.gallavel.emerec.mobile.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.model.AccountDataEmail
import at.gallavel.emerec.mobile.model.EmailData
import at.gallavel.emerec.mobile.model.LoginDataEmail
import at.gallavel.emerec.mobile.model.LoginDataFacebook
import at.gallavel.emerec.mobile.model.LoginDataGoogle
import at.gallavel.emerec.mobile.model.LoginError
import at.gallavel.emerec.mobile.model2.LoginResponse
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.StartupSync
import at.gallavel.emerec.mobile.preferences.InvitationFragment
import at.gallavel.emerec.mobile.preferences.InvitationStatus
import at.gallavel.emerec.mobile.rest.AccountHelper
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import at.gallavel.emerec.mobile.viewmodel.FormViewModel
import com.google.gson.Gson
import retrofit2.adapter.rxjava.HttpException
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import stubs.signin.SignInService

/**
 * Sign-in, sign-up and the onboarding steps after them, each a fragment in this activity.
 */
class OnboardingActivity : AppCompatActivity() {

    val loginViewModel: FormViewModel by lazy { ViewModelProvider(this).get(FormViewModel::class.java) }

    /** The account being signed up. */
    var account: AccountDataEmail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        // Only a fresh start picks a screen; after recreation the fragment manager restores the
        // fragment that was shown, and calling showStart again would replace it.
        if (savedInstanceState == null) showStart(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of the activity's intent see it rather than the one
        // that first started the activity.
        setIntent(intent)
        showStart(intent)
    }

    override fun onSupportNavigateUp(): Boolean {
        // The Up arrow acts like Back: it pops the fragment back stack, or leaves the activity
        // when that stack is empty.
        onBackPressed()
        return true
    }

    private fun showStart(intent: Intent) {
        // A non-empty stored token counts as signed in. The invitation and no-firestation screens
        // need it, so ACTION_INVITE without a token falls through to the login screen.
        val signedIn = AppPreferences.getAuthToken(this).isNotEmpty()
        // The names are prefilled for each branch, because the sign-up form and the later steps
        // read them from the view model.
        loginViewModel.firstname.value = AppPreferences.getForename(this)
        loginViewModel.lastname.value = AppPreferences.getLastName(this)
        when {
            // A migrated account becomes a full one by signing up with e-mail and password
            intent.action == "ACTION_MIGRATE" -> {
                loginViewModel.email.value = AppPreferences.getMigrationEmail(this)
                showFragment(SignUpFragment.factory.newInstance(), false)
            }
            // The migration branch is tested first and does not depend on the token, so
            // ACTION_MIGRATE always opens sign-up.
            signedIn && (intent.action == "ACTION_INVITE" || intent.getBooleanExtra("EXTRA_SHOW_INVITATIONS", false)) ->
                showFragment(InvitationFragment.newInstance(true), false)
            signedIn && intent.getBooleanExtra("EXTRA_SHOW_NO_FIRESTATION", false) ->
                showFragment(NoFirestationFragment.newInstance(true), false)
            else -> {
                loginViewModel.email.value = AppPreferences.getEmail(this)
                showFragment(LoginFragment(), false)
            }
        }
    }

    /**
     * JvmOverloads gives Java callers a one-argument form. Root screens pass false, so Back does
     * not return to the screen they replaced.
     */
    @JvmOverloads
    fun showFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(ViewIds.authentication_container, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * A null message falls back to the default request error text.
     */
    fun showError(message: String? = null) {
        AppUtils.showSnackbar(this, findViewById(ViewIds.authentication_container),
            message ?: getString(R.string.default_request_error_text))
    }

    /** Covers the screen against input; [showProgress] adds a spinner to it. */
    fun showLoadingOverlay(showProgress: Boolean) {
        findViewById<View>(ViewIds.login_loading_overlay).visibility = View.VISIBLE
        findViewById<View>(ViewIds.login_loading_overlay_progress).visibility =
            if (showProgress) View.VISIBLE else View.GONE
    }

    /**
     * Only the overlay is hidden; the spinner keeps its visibility until the next
     * showLoadingOverlay sets it again.
     */
    fun hideLoadingOverlay() {
        findViewById<View>(ViewIds.login_loading_overlay).visibility = View.GONE
    }

    /** Signs in; [interactive] shows the overlay and the error, VerifyMailFragment's polling shows neither. */
    @JvmOverloads
    fun signInWithEmail(email: String, password: String, interactive: Boolean = true) {
        // The unique device id from AppUtils goes with every login request, whichever provider is
        // used.
        signIn(SignInProvider.EMAIL, email, interactive) {
            it.loginWithEmail(LoginDataEmail(email, password, AppUtils.getOrCreateUniqueId(this)))
        }
    }

    fun startGoogleSignIn() {
        // The Google account's e-mail is passed on so onSignedIn stores it as the account's
        // e-mail.
        val email = SignInService.googleEmail
        signIn(SignInProvider.GOOGLE, email, true) {
            it.loginWithGoogle(LoginDataGoogle(SignInService.googleToken(), AppUtils.getOrCreateUniqueId(this), email))
        }
    }

    fun startFacebookLogin() {
        // The empty e-mail makes onSignedIn keep the e-mail stored before, because Facebook
        // sign-in has none to store.
        signIn(SignInProvider.FACEBOOK, "", true) {
            it.loginWithFacebook(LoginDataFacebook(SignInService.facebookToken(), AppUtils.getOrCreateUniqueId(this)))
        }
    }

    /**
     * The result is handled on the main thread; any failure shows the default error text.
     */
    fun resendVerificationEmail(email: String) {
        api(AppConfig.getAccountUrl(this)).sendEmailVerification(EmailData(email))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                AppUtils.showMultilineSnackbar(findViewById(ViewIds.authentication_container),
                    getString(R.string.email_verification_sent))
            }, { showError() })
    }

    /**
     * Builds a new Retrofit client for the given base URL on each call. Account calls use the
     * account URL; data calls use the API URL.
     */
    private fun api(url: String) = RetrofitFactory.instance.createRetrofit(this, url).create(EmerecApi::class.java)

    /**
     * A failure is shown only when interactive; polling callers never see the overlay or an error.
     * A success always goes to onSignedIn, which shows the overlay itself.
     */
    private fun signIn(provider: SignInProvider, email: String, interactive: Boolean, login: (EmerecApi) -> Single<LoginResponse>) {
        if (interactive) showLoadingOverlay(true)
        login(api(AppConfig.getAccountUrl(this)))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onSignedIn(it, provider, email) }, { error ->
                if (interactive) {
                    hideLoadingOverlay()
                    // Only an HttpException carries a response body. For a timeout the body is
                    // null, Gson returns null, and the fallback becomes LoginError(-1, the
                    // exception's message); runCatching turns a body that is not valid JSON into
                    // the same fallback.
                    val body = (error as? HttpException)?.response()?.errorBody()?.string()
                    loginViewModel.loginError.value = runCatching { Gson().fromJson(body, LoginError::class.java) }.getOrNull()
                        ?: LoginError(-1, error.message ?: "")
                }
            })
    }

    /**
     * Stores the session and profile before any further call, because the API requests that follow
     * need the new auth token. The legacy auth value and the migration flag are cleared, so a
     * migrated account counts as a full one from now on.
     */
    private fun onSignedIn(login: LoginResponse, provider: SignInProvider, email: String) {
        AppPreferences.setAuthToken(this, login.authToken)
        AppPreferences.setRefreshToken(this, login.refreshToken)
        AccountHelper.instance.saveToken(this, login.authToken)
        AppPreferences.setAccountType(this, provider.name)
        AppPreferences.setForename(this, login.forename)
        AppPreferences.setLastName(this, login.surname)
        AppPreferences.setDisplayName(this, login.displayName)
        if (email.isNotEmpty()) AppPreferences.setEmail(this, email)
        AppPreferences.setAccountAuthLegacy(this, "")
        AppPreferences.setMigratedAccount(this, false)
        // The overlay comes back here even after a polling sign-in, since navigation now follows.
        showLoadingOverlay(true)
        // The account's start data and organisations decide the next step
        val api = api(AppConfig.getApiUrl(this))
        // flatMap applies the start data on the io thread before the invitations are requested, so
        // the preferences are written first. A failure of either call ends in the error handler
        // below.
        api.getInitialData(StartupSync.instance.createClientInfo(this))
            .flatMap { StartupSync.instance.applyStartupData(this, it); api.orgInvitations }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ invitations ->
                val accepted = invitations.filter { it.confirmationStatus == InvitationStatus.ACCEPTED.ordinal }
                // Statuses are compared by enum ordinal. With [ACCEPTED, SENT, DECLINED,
                // ACCEPTED], pending is 1, accepted.size is 2, and the org name comes from the
                // last accepted entry.
                val pending = invitations.count {
                    it.confirmationStatus == InvitationStatus.PENDING.ordinal || it.confirmationStatus == InvitationStatus.SENT.ordinal
                }
                accepted.lastOrNull()?.let { AppPreferences.setOrgName(this, it.orgName) }
                AppUtils.updateSessionState(this, pending, accepted.size, accepted.any { it.isDemoOrg })
                hideLoadingOverlay()
                showNextStep()
            }, {
                hideLoadingOverlay()
                showError()
            })
    }

    /**
     * The branches are checked in order: an open invitation comes first, then no firestation or a
     * demo organisation, then the profile picture step while onboarding is unfinished. Otherwise
     * MainActivity starts and this activity finishes, so Back does not return to onboarding.
     */
    private fun showNextStep() {
        when {
            AppPreferences.getOpenInvitation(this) -> showFragment(InvitationFragment.newInstance(true), false)
            AppPreferences.getNoFirestation(this) || AppPreferences.getDemoOrg(this) ->
                showFragment(NoFirestationFragment.newInstance(true), false)
            !AppPreferences.getOnboardingFinished(this) -> showFragment(ProfilePictureFragment.newInstance(), false)
            else -> {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }
}
