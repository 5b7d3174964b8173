/*
 * Checks where SplashActivity routes after its start delay. Without an account it goes to
 * onboarding, and when signed in with Play services it goes to MainActivity. An invite link goes
 * to settings, an open-invitation or no-firestation flag goes to onboarding steps, and missing
 * Play services bring up an error dialog. Tests that need Play services apply PlayServicesShadow,
 * which reports them available; instrumentedPackages makes Robolectric instrument
 * com.google.android.gms.common so the shadow can take effect. The last test covers the
 * application starting StartupService when the process comes to the foreground.
 */
package at.gallavel.emerec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity;
import at.gallavel.emerec.mobile.preferences.SettingsActivity;
import at.gallavel.emerec.mobile.service.StartupService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts the launcher and returns what it started after its delay; Play services are there where configured. */
    private Intent route(Intent launch) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Advances the main looper's clock by 3 seconds so the activity's delayed routing runs.
        // getNextStartedActivity returns null if nothing was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return shadowOf(splash).getNextStartedActivity();
    }

    private void signIn() {
        AppPreferences.setAccountId(context, "acc-1");
    }

    @Test
    public void withoutAccountGoesToOnboarding() {
        // Runs without the Play services shadow, so reaching onboarding shows that a launch with
        // no account is routed there even when Play services are missing.
        assertEquals(OnboardingActivity.class.getName(), route(new Intent()).getComponent().getClassName());
    }

    @Test
    @Config(shadows = PlayServicesShadow.class, instrumentedPackages = "com.google.android.gms.common")
    public void signedInGoesToMain() {
        signIn();
        assertEquals(MainActivity.class.getName(), route(new Intent()).getComponent().getClassName());
    }

    @Test
    @Config(shadows = PlayServicesShadow.class, instrumentedPackages = "com.google.android.gms.common")
    public void inviteLinkOpensInvitationsOverMain() {
        signIn();
        Intent started = route(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example/org/invite")));
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_INVITE", started.getAction());
    }

    @Test
    @Config(shadows = PlayServicesShadow.class, instrumentedPackages = "com.google.android.gms.common")
    public void openInvitationOrNoFirestationGoesToOnboardingSteps() {
        signIn();
        AppPreferences.setOpenInvitation(context, true);
        assertTrue(route(new Intent()).getBooleanExtra("EXTRA_SHOW_INVITATIONS", false));
        // The invitation flag is cleared first, so the second route sees only the no-firestation
        // flag.
        AppPreferences.setOpenInvitation(context, false);
        AppPreferences.setNoFirestation(context, true);
        assertTrue(route(new Intent()).getBooleanExtra("EXTRA_SHOW_NO_FIRESTATION", false));
    }

    @Test
    @Config(shadows = PlayServicesShadow.class, instrumentedPackages = "com.google.android.gms.common")
    public void playServicesFixedFromTheErrorDialogGoesToMain() {
        signIn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        splash.onActivityResult(1001, Activity.RESULT_OK, null); // the Play services dialog's result
        // The looper is not idled here, so the MainActivity start comes from the result handler
        // itself and not from the delayed routing.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPlayServicesShowsTheErrorDialog() {
        signIn();
        // The user is signed in but the shadow is absent, so Play services read as missing: no
        // activity starts and a dialog is shown instead.
        assertNull(route(new Intent()));
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void applicationStartsStartupServiceOnForeground() {
        signIn();
        // The host creates the manifest's providers at process start; androidx.startup's runs ProcessLifecycleOwner
        Robolectric.setupContentProvider(InitializationProvider.class, "at.gallavel.emerec.mobile.androidx-startup");
        // Building and resuming any activity brings the process to the foreground, which is when
        // the application is expected to start StartupService.
        Robolectric.buildActivity(Activity.class).setup();
        Intent service = shadowOf((android.app.Application) context).getNextStartedService();
        assertEquals(StartupService.class.getName(), service.getComponent().getClassName());
        // The default of true means this passes only if the extra is present and set to false.
        assertFalse(service.getBooleanExtra("EXTRA_IS_START", true));
    }
}
