/*
 * Drives SettingsActivity under Robolectric through each settings screen and checks what every tap
 * changes in three places: the values kept in AppPreferences, the activities and services the
 * activity starts, and the state and call log of the Server that setUp starts for one account and
 * tearDown stops. The helpers wrap the common steps. open builds the activity, and current idles
 * the main looper before it reads the fragment in the settings container. tap clicks a preference
 * and returns the screen shown afterwards, while dialog and started fetch the latest dialog or the
 * next launched intent. Server answers arrive off the main thread, so checks on server state poll
 * through waitFor instead of checking once.
 */
package at.gallavel.emerec.mobile.preferences;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static at.gallavel.emerec.mobile.Backend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.PlayServicesShadow;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.SplashActivity;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import stubs.server.Server;

/** SettingsActivity and its screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The account that is signed in for every test except the invitation test, and the key used to
     * look up its data on the server.
     */
    private static final String ANNA = "anna@example.org";
    /**
     * Preferences and shadow permissions are set on this application before open, so the screens
     * read them when they are created.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;
    /**
     * Set by open; every helper that reads views or fragments needs open to have run first.
     */
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh server for this account. A test that needs another user replaces
        // the field, and tearDown then stops whichever instance the field holds.
        server = Backend.start(ANNA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the home fragment is
        // attached before the first tap; a null intent opens the home screen.
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private Fragment current() {
        // A fragment transaction posted by a click only commits when the main looper runs, so
        // idling first makes the result the screen that the last tap navigated to.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** Taps the preference {@code key} of the screen shown and returns the screen shown then. */
    private Fragment tap(String key) {
        ((PreferenceFragmentCompat) current()).findPreference(key).performClick();
        // performClick only posts the navigation; current() idles the looper so the new screen is
        // returned, not the old one.
        return current();
    }

    private AlertDialog dialog() {
        // Idling lets a dialog shown by a posted click exist before ShadowDialog is asked; the
        // cast fails if the latest dialog is not an AppCompat AlertDialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String setting(String key) {
        // Reads the value the server holds for ANNA, so a match proves the setting was synced and
        // not only saved locally.
        return server.account(ANNA).settings.get(key);
    }

    private Intent started() {
        // A one-element array lets the lambda store the intent it polls for, since a captured
        // local must be effectively final.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // the next launch and never the same one twice.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void homeOpensEachScreen() {
        open(null);
        // keys and screens are parallel arrays: the home key at index i must open the fragment at
        // index i, so a new screen needs an entry in both at the same index.
        String[] keys = {"account", "notifications", "navigation", "position_sharing", "advanced", "help"};
        Class<?>[] screens = {AccountSettingsFragment.class, NotificationPreferencesFragment.class, NavigationSettingsFragment.class,
                PositionSharingSettingsFragment.class, AdvancedSettingsFragment.class, HelpSettingsFragment.class};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(screens[i], tap(keys[i]).getClass());
            // Back must pop the sub-screen and show the home fragment again; otherwise the next
            // tap would look for its key on the wrong screen.
            activity.onBackPressed();
            assertEquals(MainSettingsFragment.class, current().getClass());
        }
    }

    @Test
    public void logoutUnregistersEndsTheSessionAndWipesLocalData() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A non-empty display name lets the check below prove that logout cleared it.
        AppPreferences.setDisplayName(app, "Anna Berger");
        open(null);
        tap("account");
        tap("logout");
        // Logout asks for confirmation first; only the positive button sends the requests.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
        List<String> calls = server.calls();
        // Two separate calls are expected: a POST to login/logout that carries the device id
        // "device-1", and a PUT to logout.
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("POST login/logout") && c.contains("device-1")));
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("PUT logout")));
        assertEquals("", AppPreferences.getDisplayName(app));
        // The device id survives the wipe while the account data such as the display name is
        // cleared.
        assertEquals("device-1", AppPreferences.getDeviceId(app));
        // After launching SplashActivity the settings activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutCompletesWhenTheAccountScreenIsLeftBeforeTheAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(null);
        tap("account");
        tap("logout");
        dialog().getButton(BUTTON_POSITIVE).performClick();
        // Leaving the account screen right after confirming must not cancel the logout; the splash
        // launch and the cleared token still follow once the answer arrives.
        activity.onBackPressed();
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("", AppPreferences.getAuthToken(app));
        assertEquals("device-1", AppPreferences.getDeviceId(app));
    }

    @Test
    public void failedLogoutOffersTheLocalWipe() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Loopback port 1 makes the logout request fail, which leads to the error dialog with the
        // local-wipe choice.
        AppPreferences.setAccountEndpointUrl(app, "http://127.0.0.1:1/api/account/v1/");
        open(null);
        tap("account");
        tap("logout");
        dialog().getButton(BUTTON_POSITIVE).performClick();
        // The failure dialog only shows after the request fails on a background thread, so the
        // test waits for a showing AlertDialog before pressing its neutral button, which clears
        // the token locally.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(SplashActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("", AppPreferences.getAuthToken(app));
    }

    @Test
    public void migratedAccountIsSentToTheMigration() {
        // With the migrated flag set, the profile entry keeps the account screen shown, and the
        // migration entry is offered instead.
        AppPreferences.setMigratedAccount(app, true);
        open(null);
        tap("account");
        tap("profile");
        assertTrue(current() instanceof AccountSettingsFragment);
        tap("migration");
        // The migration entry starts OnboardingActivity with the custom action "ACTION_MIGRATE".
        Intent migrate = started();
        assertEquals("ACTION_MIGRATE", migrate.getAction());
        assertEquals(OnboardingActivity.class.getName(), migrate.getComponent().getClassName());
    }

    @Test
    public void profileShowsTheAccountAndUploadsAPictureFromTheGallery() throws Exception {
        open(null);
        tap("account");
        tap("profile");
        // The profile is loaded from the server asynchronously; the name field ends with the
        // surname " Berger" only once the answer has been shown.
        waitFor(() -> text(ViewIds.profileEditName).endsWith(" Berger"));
        assertEquals(ANNA, text(ViewIds.profileEmail));

        activity.findViewById(ViewIds.changeProfileImageBtn).performClick();
        // The second choice of the image dialog asks the system for a document, which is the
        // ACTION_OPEN_DOCUMENT intent checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.secondSelection).performClick();
        Intent pick = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A three-byte temporary file is returned as the picked document, so the server must end
        // up holding exactly the bytes 1, 2, 3.
        File picture = File.createTempFile("picture", ".png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // receiveResult hands the activity the result as if the picker had returned RESULT_OK with
        // the file's URI.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> server.account(ANNA).image != null);
        assertArrayEquals(new byte[] {1, 2, 3}, server.account(ANNA).image);
    }

    @Test
    public void nameAndPasswordChangesReachTheAccount() {
        open(null);
        tap("account");
        tap("profile");
        waitFor(() -> text(ViewIds.profileEditName).endsWith(" Berger"));
        activity.findViewById(ViewIds.nameLayout).performClick();
        assertTrue(current() instanceof ChangeNameFragment);
        // The change-name form is prefilled with the forename the server holds.
        assertEquals(server.account(ANNA).forename, text(ViewIds.firstNameTextInput));
        ((TextView) activity.findViewById(ViewIds.firstNameTextInput)).setText("Annie");
        activity.findViewById(ViewIds.saveButton).performClick();
        // Saving first reaches the server, then returns to EditProfileFragment and stores the new
        // display name, forename plus surname: "Annie" and "Berger" give "Annie Berger".
        waitFor(() -> server.account(ANNA).forename.equals("Annie"));
        waitFor(() -> current() instanceof EditProfileFragment);
        assertEquals("Annie Berger", AppPreferences.getDisplayName(app));

        activity.findViewById(ViewIds.pwLayout).performClick();
        assertTrue(current() instanceof ChangePasswordFragment);
        View send = activity.findViewById(ViewIds.sendChangePwButton);
        ((TextView) activity.findViewById(ViewIds.currentPasswordTextInput)).setText("anna-pw");
        ((TextView) activity.findViewById(ViewIds.newPasswordTextInput)).setText("secret");
        ((TextView) activity.findViewById(ViewIds.confirmPasswordTextInput)).setText("secret");
        // With "secret" as the new password the send button stays disabled; changing it to
        // "Secret123" enables the button.
        assertFalse(send.isEnabled());
        ((TextView) activity.findViewById(ViewIds.newPasswordTextInput)).setText("Secret123");
        assertTrue(send.isEnabled());
        send.performClick();
        // New password "Secret123" and confirmation "secret" differ, so the click sends nothing
        // and sets an error on the confirmation field.
        assertNotNull(((com.google.android.material.textfield.TextInputLayout) activity.findViewById(ViewIds.confirmPasswordTextInputLayout)).getError());
        ((TextView) activity.findViewById(ViewIds.confirmPasswordTextInput)).setText("Secret123");
        send.performClick();
        // Only once both fields read "Secret123" does the new password reach the server.
        waitFor(() -> server.account(ANNA).password.equals("Secret123"));
    }

    @Test
    public void developerModeOffersTheClusterChoice() {
        // The endpoints entry used below is tapped with developer mode switched on.
        AppPreferences.setDeveloperModeEnabled(app, true);
        open(null);
        tap("account");
        tap("endpoints");
        // The cluster list comes from the server, so the test waits until the dialog has its list
        // view.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ListView clusters = dialog().getListView();
        // Item 1 of the list is the cluster named "Test"; choosing it and confirming must set the
        // account's cluster on the server to "cluster-test".
        assertEquals("Test", clusters.getAdapter().getItem(1));
        clusters.performItemClick(null, 1, 1);
        dialog().getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> "cluster-test".equals(server.account(ANNA).cluster));
    }

    @Test
    public void invitationIsAcceptedThenDeclined() {
        // Carla is signed in for this test; tearDown stops the server now held in the field.
        server = Backend.signIn("carla@example.org");
        // The "ACTION_INVITE" intent opens the activity straight on InvitationFragment instead of
        // the home screen.
        open(new Intent("ACTION_INVITE"));
        assertTrue(current() instanceof InvitationFragment);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        dialog().getButton(BUTTON_POSITIVE).performClick();
        // Accepting the invitation sets the organisation id of Carla's account on the server to 1.
        waitFor(() -> Long.valueOf(1).equals(server.account("carla@example.org").orgId));
        RecyclerView list = activity.findViewById(R.id.acceptedInvitesRecyclerView);
        // RecyclerView rows are bound only after layout, so the test waits for the view holder at
        // position 0.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Lakeside Fire Brigade", ((TextView) row.findViewById(R.id.orgName)).getText().toString());
        // The accepted organisation's name is also stored locally.
        assertEquals("Lakeside Fire Brigade", AppPreferences.getOrgName(app));
        row.findViewById(R.id.deleteInviteBtn).performClick();
        // Deleting the row posts an OrgInvitationResponse with confirmationStatus 3; the request
        // runs in the background, so the call log is polled.
        waitFor(() -> server.calls().stream().anyMatch(c -> c.startsWith("POST data/OrgInvitationResponse") && c.contains("\"confirmationStatus\":3")));
    }

    @Test
    public void notificationDialogsStoreAndSyncTheirChoice() {
        open(null);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) tap("notifications");
        Preference count = screen.findPreference("operation_voice_response_repetition_count");
        count.performClick();
        AlertDialog d = dialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(4);
        d.getButton(BUTTON_POSITIVE).performClick();
        // The title is updated by posted work, so the looper runs before the stored value and the
        // title are read.
        ShadowLooper.idleMainLooper();
        assertEquals(4, AppPreferences.getOperationVoiceResponseRepetitionCount(app));
        assertTrue(count.getTitle().toString().endsWith("4x"));
        waitFor(() -> "4".equals(setting("operation_voice_response_repetition_count")));

        screen.findPreference("notification_sound_volume").performClick();
        d = dialog();
        ((RadioGroup) d.findViewById(R.id.volume_radioGroup)).check(R.id.custom_volume);
        ((SeekBar) d.findViewById(R.id.volume_seekBar)).setProgress(70);
        d.getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> "70".equals(setting("custom_volume_value")) && "custom_volume".equals(setting("notification_sound_volume")));
        assertEquals("custom_volume", AppPreferences.getNotificationSoundVolume(app));

        screen.findPreference("notification_sound").performClick();
        d = dialog();
        ((RadioGroup) d.findViewById(R.id.sound_radioGroup)).check(R.id.sound_custom);
        d.getButton(BUTTON_POSITIVE).performClick();
        Intent pick = started();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers the picked URI with ShadowMediaPlayer (duration 1000 ms, no preparation
        // delay); without media info for a source, the shadow player throws when that source is
        // used.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The picked URI is synced as custom_sound_path together with the sound mode
        // "custom_sound".
        waitFor(() -> tone.toString().equals(setting("custom_sound_path")) && "custom_sound".equals(setting("notification_sound")));

        SwitchPreference dnd = screen.findPreference("notification_policy_access");
        dnd.performClick();
        Intent access = started();
        // Access is granted before the result comes back, so the switch reads the granted state
        // when the activity gets the result and shows itself checked.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        shadowOf(activity).receiveResult(access, Activity.RESULT_OK, null);
        assertTrue(dnd.isChecked());

        screen.findPreference("operation_voice_response").performClick();
        // One click turns voice response off, so it starts enabled here; the new value is synced
        // as "false".
        assertFalse(AppPreferences.getOperationVoiceResponse(app));
        waitFor(() -> "false".equals(setting("operation_voice_response")));
    }

    @Test
    public void feedSoundVolumeIsStoredAndSynced() {
        open(null);
        ((PreferenceFragmentCompat) tap("notifications")).findPreference("notification_feed_sound_volume").performClick();
        AlertDialog d = dialog();
        ((RadioGroup) d.findViewById(R.id.volume_radioGroup)).check(R.id.custom_volume);
        ((SeekBar) d.findViewById(R.id.volume_seekBar)).setProgress(30);
        d.getButton(BUTTON_POSITIVE).performClick();
        // The feed sound has its own keys, so value 30 is synced under
        // notification_feed_sound_volume_value, separate from the alert volume.
        waitFor(() -> "30".equals(setting("notification_feed_sound_volume_value")));
        assertEquals("custom_volume", AppPreferences.getNotificationFeedSoundVolume(app));
        assertEquals(30, (int) AppPreferences.getNotificationFeedSoundVolumeValue(app));
    }

    @Test
    @Config(shadows = PlayServicesShadow.class)
    public void pushSwitchRegistersAndUnregistersTheDevice() {
        // Push starts disabled so that the first click enables it and the second disables it
        // again.
        AppPreferences.setPushNotificationEnabled(app, false);
        open(null);
        SwitchPreference push = ((PreferenceFragmentCompat) tap("notifications")).findPreference("push_notification_enabled");
        push.performClick();
        // Enabling registers "device-1" on the server and disabling removes every registration;
        // both happen asynchronously, so each state is awaited.
        waitFor(() -> server.registrations().containsKey("device-1") && AppPreferences.getPushNotificationEnabled(app));
        push.performClick();
        waitFor(() -> server.registrations().isEmpty() && !AppPreferences.getPushNotificationEnabled(app));
        waitFor(() -> "false".equals(setting("push_notification_enabled")));
    }

    @Test
    public void navigationAppChoiceAndOverlaySwitches() {
        // Two navigation app packages are installed with icons in the shadow package manager, so
        // the navigation screen finds them and shows its app choice.
        for (String pkg : new String[] {"com.waze", "com.google.android.apps.maps"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
        }
        open(null);
        tap("navigation");
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.navigation_app_layout).getVisibility());
        // The choice whose package is not among those installed here stays hidden.
        assertEquals(View.GONE, activity.findViewById(ViewIds.hereRadioBtn).getVisibility());
        activity.findViewById(ViewIds.wazeRadioBtn).performClick();
        // The chosen app is stored under the name "WAZE".
        assertEquals("WAZE", AppPreferences.getNavigationPreference(app));
        activity.findViewById(ViewIds.navigationAlwaysSwitch).performClick();
        assertTrue(AppPreferences.getNavigationAlwaysPreference(app));

        activity.findViewById(ViewIds.bring_to_front).performClick();
        // Turning on bring-to-front needs the overlay permission, so the app opens the system
        // screen for it first.
        Intent ask = started();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", ask.getAction());
        // A cancelled request with the permission still missing leaves the option off.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(AppPreferences.getPushNotificationBringAppToFront(app));

        // With overlay drawing already allowed, start_navigation switches on directly and its
        // value is synced as "true".
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(ViewIds.start_navigation).performClick();
        assertTrue(AppPreferences.getStartNavigationImmediately(app));
        waitFor(() -> "true".equals(setting("start_navigation_immediately")));
    }

    @Test
    public void positionSharingSendsTheUserType() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Sharing starts off while transmission is permitted, so the switch click turns sharing
        // on.
        AppPreferences.setShareLocationPermitted(app, false);
        AppPreferences.setLocationTransmissionPermitted(app, true);
        open(null);
        tap("position_sharing");
        activity.findViewById(ViewIds.shareLocationPermissionSwitch).performClick();
        waitFor(() -> "true".equals(setting("share_location_permitted")));
        activity.findViewById(ViewIds.posSharingAlwaysLayout).performClick();
        // The always layout picks the EXTENSIVE type, sent to the account as userType 1, synced
        // and stored locally; it also enables transmission.
        waitFor(() -> Integer.valueOf(1).equals(server.account(ANNA).userType));
        waitFor(() -> "EXTENSIVE".equals(setting("location_user_type")));
        assertEquals("EXTENSIVE", AppPreferences.getLocationUserType(app));
        assertTrue(AppPreferences.getLocationTransmissionEnabled(app));
        List<String> started = new java.util.ArrayList<>();
        // getNextStartedService removes each intent from the queue; the loop drains all started
        // services, since others may have started before the one with "START_SERVICE".
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getAction());
        assertTrue(started.contains("START_SERVICE"));
    }

    @Test
    public void advancedSettingsArmTheAlarmAndKeepTheMapStyle() {
        AppPreferences.setShowedFeedFeature(app, true);
        open(null);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) tap("advanced");
        // Reading the clock before the click and after it brackets the alarm: it must fall 60,000
        // ms after some moment between the two readings.
        long before = SystemClock.elapsedRealtime();
        screen.findPreference("reconnect_fcm").performClick();
        long due = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(due >= before + 60_000 && due <= SystemClock.elapsedRealtime() + 60_000);
        waitFor(() -> "true".equals(setting("reconnect_fcm")));

        screen.findPreference("update_guide").performClick();
        // update_guide resets the shown flag so that the feature guide appears again.
        assertFalse(AppPreferences.getShowedFeedFeature(app));

        screen.findPreference("map_style").performClick();
        AlertDialog d = dialog();
        ((RadioGroup) d.findViewById(R.id.map_style_radioGroup)).check(R.id.dark_theme);
        // Checking the radio button takes effect without a confirm button: "map_style_dark" is
        // stored and the summary reads "Dark".
        assertEquals("map_style_dark", AppPreferences.getMapStyle(app));
        assertEquals("Dark", screen.findPreference("map_style").getSummary().toString());
    }

    @Test
    public void helpShowsTheVersionAndTwentyTapsToggleDeveloperMode() {
        open(null);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) tap("help");
        Preference version = screen.findPreference("version");
        // The summary is trimmed before comparing with "1.0(1139)", so whitespace around the
        // version text does not matter.
        assertEquals("1.0(1139)", version.getSummary().toString().trim());
        // Twenty taps on the version entry turn developer mode on, from off before the taps.
        for (int i = 0; i < 20; i++) version.performClick();
        assertTrue(AppPreferences.getDeveloperModeEnabled(app));

        screen.findPreference("privacy_policy").performClick();
        // The privacy entry launches an intent whose data is the English privacy page address.
        assertEquals("https://connected.vendor.example/docs/en/privacy.html", started().getDataString());
    }
}
