/*
 * Drives OnboardingActivity under Robolectric against a local server that is started before each
 * test and stopped after it. The tests cover email sign-in, sign-up with mail verification,
 * password reset, Google and Facebook sign-in, the no-fire-station and demo screens, the profile
 * picture, position sharing, and the migrate and invite intents. Helpers type into views and click
 * them by id, and screen() reads the fragment shown in the authentication container. Because
 * server replies arrive asynchronously, tests use waitFor on a screen type, an error text or
 * server state, and idle the main looper so posted fragment transactions run. Results are checked
 * in AppPreferences, AccountHelper and the server's recorded calls, mails and accounts.
 */
package at.gallavel.emerec.mobile.onboarding;

import static at.gallavel.emerec.mobile.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.MainActivity;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.preferences.InvitationFragment;
import at.gallavel.emerec.mobile.rest.AccountHelper;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.Server;
import stubs.signin.SignInService;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Application context used to read the preferences the activity writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Server server;
    private OnboardingActivity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh server, so accounts, mails and call logs start from its initial
        // state.
        server = Backend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start(Intent intent) {
        // setup() runs the activity through create, start and resume; idling the main looper
        // afterwards runs the fragment transactions it posted.
        activity = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment screen() {
        // Whichever fragment currently sits in the authentication container counts as the shown
        // screen.
        return activity.getSupportFragmentManager().findFragmentById(ViewIds.authentication_container);
    }

    private void waitForScreen(Class<?> type) {
        waitFor(() -> type.isInstance(screen()));
    }

    /**
     * Sets the text directly on the view, as typing would leave it.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Starts a fresh activity and submits the login form; it does not wait for the reply.
     */
    private void signIn(String email, String password) {
        start(new Intent());
        type(ViewIds.loginEmailTextInput, email);
        type(ViewIds.loginPasswordTextInput, password);
        click(ViewIds.signInButton);
    }

    /**
     * Returns null while the layout shows no error, so waiting for non-null waits for an error to
     * appear.
     */
    private CharSequence error(int layout) {
        return ((TextInputLayout) activity.findViewById(layout)).getError();
    }

    @Test
    public void signInNeedsValidEmailAndPassword() {
        start(new Intent());
        type(ViewIds.loginPasswordTextInput, "secret");
        // An incomplete address keeps the button disabled even though a password is present; a
        // complete address then enables it.
        type(ViewIds.loginEmailTextInput, "ben@");
        assertFalse(activity.findViewById(ViewIds.signInButton).isEnabled());
        type(ViewIds.loginEmailTextInput, "ben@example.org");
        assertTrue(activity.findViewById(ViewIds.signInButton).isEnabled());
    }

    @Test
    public void emailSignInStoresTokensAndGoesOn() throws Exception {
        signIn("ben@example.org", "ben-pw");
        waitForScreen(ProfilePictureFragment.class);
        assertFalse(AppPreferences.getAuthToken(context).isEmpty());
        assertEquals("Ben", AppPreferences.getForename(context));
        // The stored auth token is also the password kept by AccountHelper for this account.
        assertEquals(AppPreferences.getAuthToken(context), AccountHelper.instance.getPassword(context));
        assertNotNull(AppPreferences.getAccountId(context));
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        signIn("ben@example.org", "wrong");
        waitFor(() -> error(ViewIds.loginPasswordTextInputLayout) != null);
        // A rejected sign-in shows the error on the password field and leaves the auth token
        // empty.
        assertTrue(AppPreferences.getAuthToken(context).isEmpty());
    }

    @Test
    public void unverifiedEmailOffersToResendTheMail() throws Exception {
        // Signs up first, so the account exists but is unverified, and keeps the first
        // verification mail for comparison.
        signUp("dora@example.org");
        waitForScreen(VerifyMailFragment.class);
        String first = server.lastMail("dora@example.org");
        signIn("dora@example.org", "Dora-pw1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        waitFor(() -> !server.lastMail("dora@example.org").equals(first));
    }

    /**
     * Fills the sign-up form, turns on the terms switch and submits, without waiting for the
     * reply.
     */
    private void signUp(String email) {
        start(new Intent());
        click(ViewIds.signUpNowButton);
        shadowOf(Looper.getMainLooper()).idle();
        type(ViewIds.signUpFirstNameTextInput, "Dora");
        type(ViewIds.signUpLastNameTextInput, "Maier");
        type(ViewIds.signUpEmailTextInput, email);
        type(ViewIds.signUpPasswordTextInput, "Dora-pw1");
        click(ViewIds.termsOfServiceSwitch);
        click(ViewIds.signUpButton);
    }

    @Test
    public void signUpVerifiesAndSignsIn() throws Exception {
        signUp("dora@example.org");
        waitForScreen(VerifyMailFragment.class);
        server.verifyAccount("dora@example.org");
        // After the server verifies the account, advancing the main looper by 10 seconds lets the
        // verify screen's posted work run and move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitForScreen(NoFirestationFragment.class);
        assertEquals("Dora", AppPreferences.getForename(context));
    }

    @Test
    public void leavingSignUpBeforeTheReplyFreesTheLoginScreen() throws Exception {
        signUp("dora@example.org");
        // Going back before the sign-up reply arrives hides the loading overlay and leaves the
        // login screen shown.
        activity.onBackPressed();
        waitFor(() -> activity.findViewById(ViewIds.login_loading_overlay).getVisibility() == View.GONE);
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void signUpPasswordRuleAndUsedEmail() throws Exception {
        // Signing up with an address that is already used shows an email error; a short password
        // then shows a password error and disables the button.
        signUp("ben@example.org");
        waitFor(() -> error(ViewIds.signUpEmailTextInputLayout) != null);
        type(ViewIds.signUpPasswordTextInput, "short");
        assertNotNull(error(ViewIds.signUpPasswordTextInputLayout));
        assertFalse(activity.findViewById(ViewIds.signUpButton).isEnabled());
    }

    @Test
    public void resetPasswordMailsANewOne() throws Exception {
        start(new Intent());
        type(ViewIds.loginEmailTextInput, "ben@example.org");
        click(ViewIds.resetPasswordButton);
        shadowOf(Looper.getMainLooper()).idle();
        // The reset request goes out for the address typed on the login screen.
        click(ViewIds.sendForgotPwButton);
        waitFor(() -> server.lastMail("ben@example.org") != null);
    }

    @Test
    public void leavingResetPasswordBeforeTheReplyStillMailsANewOne() throws Exception {
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = main.getUncaughtExceptionHandler();
        main.setUncaughtExceptionHandler((thread, e) -> { throw new AssertionError(e); }); // a crash in a reply fails the test
        try {
            start(new Intent());
            type(ViewIds.loginEmailTextInput, "ben@example.org");
            click(ViewIds.resetPasswordButton);
            shadowOf(Looper.getMainLooper()).idle();
            click(ViewIds.sendForgotPwButton);
            activity.onBackPressed();
            waitFor(() -> server.lastMail("ben@example.org") != null);
            // The new password is the mail text after the fixed prefix; signing in with it proves
            // that the reset took effect.
            type(ViewIds.loginPasswordTextInput, server.lastMail("ben@example.org").substring("Your new password: ".length()));
            click(ViewIds.signInButton);
            waitForScreen(ProfilePictureFragment.class);
        } finally {
            // Restores the previous handler so later tests are unaffected.
            main.setUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void signInErrorShowsAfterTheStartScreenIsShownAgain() throws Exception {
        ActivityController<OnboardingActivity> controller = Robolectric.buildActivity(OnboardingActivity.class, new Intent()).setup();
        activity = controller.get();
        controller.newIntent(new Intent()); // showStart: a new LoginFragment replaces the first
        shadowOf(Looper.getMainLooper()).idle();
        type(ViewIds.loginEmailTextInput, "ben@example.org");
        type(ViewIds.loginPasswordTextInput, "wrong");
        click(ViewIds.signInButton);
        // The error must appear on the replacing LoginFragment, not only on the first one.
        waitFor(() -> error(ViewIds.loginPasswordTextInputLayout) != null);
    }

    @Test
    public void googleAndFacebookSignInPostTheirTokens() throws Exception {
        start(new Intent());
        click(ViewIds.googleLoginButton);
        waitForScreen(NoFirestationFragment.class);
        // The Google token is sent with PUT login/google, and the subline greets the name returned
        // for that token.
        assertTrue(server.calls().toString().contains("PUT login/google {\"googleToken\":\"" + SignInService.googleToken()));
        assertEquals("Hello Google, you are not a member of a fire station yet.",
                ((TextView) activity.findViewById(ViewIds.noFsSubline)).getText().toString());
        // A second fresh activity repeats the flow for Facebook.
        start(new Intent());
        click(ViewIds.fbLoginButton);
        waitFor(() -> server.calls().toString().contains("PUT login/facebook {\"facebookToken\":\"" + SignInService.facebookToken()));
    }

    @Test
    public void noFirestationShowsPartnerAndStartsTheDemo() throws Exception {
        start(new Intent());
        click(ViewIds.googleLoginButton);
        waitForScreen(NoFirestationFragment.class);
        // The partner name loads asynchronously after the screen appears, so it is polled for.
        waitFor(() -> "Rescue Partner Ltd".contentEquals(((TextView) activity.findViewById(ViewIds.servicePartnerName)).getText()));
        click(ViewIds.startDemoButton);
        waitForScreen(InvitationFragment.class);
        // Starting the demo posts an invite and opens the invitation screen.
        assertTrue(server.calls().toString().contains("POST data/inviteToDemoOrg"));
    }

    @Test
    public void profilePictureAndPositionSharingFinishOnboarding() throws Exception {
        signIn("ben@example.org", "ben-pw");
        waitForScreen(ProfilePictureFragment.class);
        click(ViewIds.profileImage);
        // The second selection in the picture dialog starts a picker for a result; the test
        // answers it with a temporary file's URI.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.secondSelection).performClick();
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload is confirmed by the server storing an image for the account.
        waitFor(() -> server.account("ben@example.org").image != null);

        click(ViewIds.finishOnboardingButton);
        waitForScreen(PositionSharingFragment.class);
        // Choosing "always" sharing sets userType 1 on the server and "EXTENSIVE" locally,
        // finishes onboarding and hands over to MainActivity.
        click(ViewIds.posSharingAlwaysLayout);
        click(ViewIds.finishOnboardingButton);
        waitFor(() -> Integer.valueOf(1).equals(server.account("ben@example.org").userType));
        waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppPreferences.getOnboardingFinished(context));
        assertEquals("EXTENSIVE", AppPreferences.getLocationUserType(context));
    }

    @Test
    public void migrateAndInviteActions() throws Exception {
        AppPreferences.setMigrationEmail(context, "old@example.org");
        // ACTION_MIGRATE opens sign-up with the stored migration email already filled in.
        start(new Intent("ACTION_MIGRATE"));
        assertTrue(screen() instanceof SignUpFragment);
        assertEquals("old@example.org", ((TextView) activity.findViewById(ViewIds.signUpEmailTextInput)).getText().toString());
        // A valid auth token for another account, together with the no-fire-station flag, is what
        // ACTION_INVITE starts from.
        AppPreferences.setAuthToken(context, server.tokensFor("carla@example.org").get("authToken").getAsString());
        AppPreferences.setNoFirestation(context, true); // as carla's sign-in records it
        start(new Intent("ACTION_INVITE"));
        assertTrue(screen() instanceof InvitationFragment);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        waitForScreen(ProfilePictureFragment.class);
        assertEquals("You are a member of Lakeside Fire Brigade.", ((TextView) activity.findViewById(ViewIds.profileSubLine)).getText().toString());
        assertEquals("Lakeside Fire Brigade", AppPreferences.getOrgName(context));
        assertFalse(AppPreferences.getNoFirestation(context));
    }
}
