/*
 * Checks which navigation app NavigationLauncher starts, the URI it builds, and the follow-up that
 * closes MapTrip after a mission. Apps are simulated by installing packages and intent filters in
 * Robolectric's package manager, and the shadow activity reports what was started. For MapTrip,
 * the local MapTrip receiver answers the command broadcasts and records each command name.
 * closeMapTripAfter drives the scheduled alarm, the broadcast receiver and MapTripService in
 * order, and returns those recorded commands for the two destination cases.
 */
package at.gallavel.emerec.mobile.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import at.gallavel.emerec.mobile.service.MapTripService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Navigating with the chosen app, and closing MapTrip after the mission. */
@RunWith(RobolectricTestRunner.class)
public class NavigationLauncherTest {
    /**
     * One set-up activity per test instance; its package manager holds the installed apps, and its
     * shadow records started activities.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Installs a navigation app whose activity handles the given scheme. */
    private void install(String pkg, int versionCode, String action, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".Navigate");
        // The activity and its DEFAULT-category filter let intent resolution find the app for the
        // scheme; a null scheme registers the action alone.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void navigatesWithGoogleMapsWhenNothingIsChosen() {
        install("com.google.android.apps.maps", 1, Intent.ACTION_VIEW, "google.navigation");
        // With no preference set, the Google Maps package is used and the coordinates are
        // formatted with six decimals, so 48.2 becomes 48.200000.
        NavigationLauncher.INSTANCE.navigate(activity, null, 48.2, 16.37);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("google.navigation:q=48.200000,16.370000&mode=d", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
    }

    @Test
    public void navigatesWithTheChosenApp() {
        install("com.google.android.apps.maps", 1, Intent.ACTION_VIEW, "google.navigation");
        install("com.waze", 1, Intent.ACTION_VIEW, "waze");
        // With the preference set to "WAZE", Waze is chosen although both apps are installed, and
        // its URI carries the coordinates unpadded.
        AppPreferences.setNavigationPreference(activity, "WAZE");
        NavigationLauncher.INSTANCE.navigate(activity, null, 48.2, 16.37);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.waze", started.getPackage());
        assertEquals("waze://?ll=48.2,16.37&navigate=yes", started.getDataString());
    }

    @Test
    public void nothingStartsWithoutANavigationApp() {
        // With no app installed, navigate starts nothing and throws nothing.
        NavigationLauncher.INSTANCE.navigate(activity, null, 48.2, 16.37);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** MapTrip itself, answering the MTI command broadcasts. */
    private static final class MapTrip extends BroadcastReceiver {
        /**
         * Command names in arrival order, compared whole in the tests.
         */
        final List<String> commands = new ArrayList<>();
        /**
         * Coordinates returned as the current destination.
         */
        double lat, lon;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Each command arrives as a JSON string in the "json" extra and carries a command
                // name and a requestId.
                JSONObject command = new JSONObject(intent.getStringExtra("json"));
                String name = command.getString("command");
                commands.add(name);
                // The reply echoes the requestId and always reports returnCode 0.
                JSONObject answer = new JSONObject().put("requestId", command.getInt("requestId")).put("returnCode", 0);
                JSONObject params = new JSONObject();
                // Only these three commands get a reply; any other command, such as
                // Navigation.syncWithActiveNavigation or Api.stopServer, is recorded but answered
                // with nothing.
                if (name.equals("Api.init")) answer.put("command", "ApiListener.initResult");
                else if (name.equals("Navigation.getCurrentDestination"))
                    answer.put("command", "NavigationListener.getCurrentDestinationResult").put("params", params.put("index", 0));
                else if (name.equals("Navigation.getDestinationCoordinate"))
                    answer.put("command", "NavigationListener.getDestinationCoordinateResult").put("params", params.put("lat", lat).put("lon", lon));
                else return;
                // Api.init receives an empty params object, so every reply has a params entry.
                if (!answer.has("params")) answer.put("params", params);
                context.sendBroadcast(new Intent("de.velravik.MTI.listener").putExtra("json", answer.toString()));
            } catch (Exception e) {
                // Wraps JSON errors so that a malformed command fails the test.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Navigates with MapTrip and closing enabled, then runs the close flow until the service is
     * destroyed, using the given MapTrip destination.
     */
    private MapTrip closeMapTripAfter(double destinationLat, double destinationLon) throws Exception {
        install("de.velravik.maptrip.navi", 90000, Intent.ACTION_VIEW, "maptrip");
        AppPreferences.setNavigationPreference(activity, "MAP_TRIP");
        AppPreferences.setCloseMaptrip(activity, true);
        NavigationLauncher.INSTANCE.navigate(activity, null, 48.2, 16.37);
        // The MapTrip URI uses the plain decimal form of the coordinates.
        assertEquals("maptrip://navigate?latitude=48.2&longitude=16.37", shadowOf(activity).getNextStartedActivity().getDataString());
        // navigate records the mission's destination in the preferences; the closing check
        // compares against this value.
        assertEquals("48.2,16.37", activity.getSharedPreferences("emerec_preferences", 0).getString("maptrip_destination", ""));

        MapTrip mapTrip = new MapTrip();
        mapTrip.lat = destinationLat;
        mapTrip.lon = destinationLon;
        // Registered exported on the application context, so that the broadcasts sent by the
        // service reach it.
        activity.getApplicationContext().registerReceiver(mapTrip, new IntentFilter("de.velravik.MTI.command"), Context.RECEIVER_EXPORTED);

        // 30 minutes later the alarm reaches MapTripReceiver, which starts MapTripService
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is set 30 minutes ahead on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 30 * 60 * 1000L, alarm.getTriggerAtMs());
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MapTripService.class.getName(), service.getComponent().getClassName());
        // The service is built from the intent the receiver started, then created and given one
        // start command.
        ServiceController<MapTripService> controller = Robolectric.buildService(MapTripService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        // Advancing the main looper by 10 seconds delivers the broadcast replies and lets posted
        // steps finish before destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        controller.destroy();
        return mapTrip;
    }

    @Test
    public void closesMapTripWhenItsDestinationIsTheMissionsOne() throws Exception {
        // A destination that differs from the stored 48.2,16.37 by only 0.0001 counts as the
        // mission's: Api.stopServer is sent and the stored destination is reset to "".
        MapTrip mapTrip = closeMapTripAfter(48.2001, 16.3701);
        assertEquals(List.of("Api.init", "Navigation.syncWithActiveNavigation", "Navigation.getCurrentDestination",
                "Navigation.getDestinationCoordinate", "Api.stopServer"), mapTrip.commands);
        assertEquals("", activity.getSharedPreferences("emerec_preferences", 0).getString("maptrip_destination", null));
    }

    @Test
    public void leavesMapTripOpenForAnotherDestination() throws Exception {
        // A distant destination gets no Api.stopServer, and the stored mission destination is
        // kept.
        MapTrip mapTrip = closeMapTripAfter(47.0, 15.4);
        assertEquals(List.of("Api.init", "Navigation.syncWithActiveNavigation", "Navigation.getCurrentDestination",
                "Navigation.getDestinationCoordinate"), mapTrip.commands);
        assertEquals("48.2,16.37", activity.getSharedPreferences("emerec_preferences", 0).getString("maptrip_destination", null));
    }
}
