/*
 * Exercises the push listener and the background services under Robolectric, against a Server
 * started by Backend for one account. Each test builds a service, calls one entry point (a push
 * message, a bind, a start command or a listener method) and checks the outcome. The outcome is
 * read from notifications in the shadow NotificationManager, broadcasts and started intents
 * recorded by the shadow application, operation rows in the local MapObjectDao database, and the
 * server's state and call log. setUp grants fine location, and tests that need it absent deny it
 * first. push and alert build message payloads as bundles of string pairs.
 */
package at.gallavel.emerec.mobile.service;

import static at.gallavel.emerec.mobile.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.MainActivity;
import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.gcm_notifications.FcmListenerService;
import at.gallavel.emerec.mobile.model.GeoBounds;
import at.gallavel.emerec.mobile.model.GeoLocation;
import at.gallavel.emerec.mobile.model.MapState;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.BroadcastAction;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.server.Server;

/** Push messages and the background services, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Server server;

    @Before
    public void setUp() {
        server = Backend.start("anna@example.org");
        // Fine location is granted by default; tests deny it where they need it absent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean broadcast(BroadcastAction action) {
        // True if any broadcast so far had the action; the shadow keeps every broadcast, so one
        // sent earlier in the test also counts.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.getAction().equals(i.getAction()));
    }

    private Notification notification(int id) {
        // Notifications are looked up by the id they were posted under, such as operation id 101
        // for an alert.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private OperationItem stored(long id) {
        // Opens a DAO on each call, so every read sees the operation as currently stored in the
        // local database.
        MapObjectDao dao = new MapObjectDao(app);
        dao.open();
        return dao.getOperation(id);
    }

    /**
     * data holds keys and values in turn; the collapse key is the first argument, such as
     * "EMERECAlert" or "EMERECFeedEntry" in the tests below.
     */
    private static RemoteMessage push(String collapseKey, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("collapse_key", collapseKey);
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * A full alert for operation 101 with fixed timestamps; only the notification type differs
     * between callers.
     */
    private static RemoteMessage alert(String notificationType) {
        return push("EMERECAlert", "id", "101", "title", "Main Street 5, Lakeside", "location_long", "16.37",
                "location_lat", "48.2", "location_timestamp", "1700000000000", "lastModifiedTimestamp", "1700000000000",
                "accountID", "Caller", "description", "Smoke", "timestampAlert", "1700000000000", "objectTag", "Building fire",
                "showFeed", "true", "operationNotificationType", notificationType);
    }

    @Test
    public void alertStoresConfirmsAndNotifies() throws Exception {
        AppPreferences.setShareLocationPermitted(app, true);
        AppPreferences.setLocationTransmissionPermitted(app, true);
        AppPreferences.setLocationUserType(app, "NORMAL");
        AppPreferences.setPushNotificationBringAppToFront(app, true);
        // With bring-to-front enabled the alert starts MainActivity with objectID 101.
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(alert("1"));
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertEquals(101, front.getLongExtra("objectID", 0));

        assertEquals("Main Street 5, Lakeside", stored(101).getTi());
        // The server records the confirmation as "101 device-1".
        waitFor(() -> server.received().contains("101 device-1"));
        Notification alert = notification(101);
        assertEquals("New operation", alert.extras.getString(Notification.EXTRA_TITLE));
        // The alert carries two actions; the first is used below to respond.
        assertEquals(2, alert.actions.length);
        assertTrue(broadcast(BroadcastAction.UPDATE_OPERATION_LIST));
        // Given the sharing preferences set at the start, the alert starts location tracking with
        // "TIME_OUT_SERVICE".
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals("TIME_OUT_SERVICE", tracking.getAction());

        // responding from the notification's action
        Intent respond = shadowOf(alert.actions[0].actionIntent).getSavedIntent();
        // startCommand runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(ResponseService.class, respond).create().startCommand(0, 1);
        waitFor(() -> server.responses(101).size() == 1);
        // The response reaches the server and is also stored locally with state 1.
        waitFor(() -> stored(101).getResponseState() == 1);
        assertEquals(1, server.responses(101).values().iterator().next().get("responseState").getAsInt());
    }

    @Test
    public void feedEntryInvitationAndInfoAreShown() {
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        fcm.onMessageReceived(push("EMERECFeedEntry", "message", "Water supply ready", "author", "Ben Huber",
                "operationTitle", "Main Street 5", "operationId", "101", "type", "0"));
        // The feed entry for operation 101 is grouped under a summary notification with id 101 and
        // the operation title as summary text, next to a notification showing the author and the
        // message.
        Notification summary = notification(101);
        assertEquals("Main Street 5", summary.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertTrue(all.stream().anyMatch(n -> "Ben Huber".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                && "Water supply ready".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));

        fcm.onMessageReceived(push("EMERECInvite", "message", "Join us", "title", "Lakeside Fire Brigade",
                "invitationId", "7", "isDemoOrg", "false", "infoTitle", "Welcome", "infoText", "Please confirm"));
        // The invitation is notified under its invitationId 7 and raises the open invitation count
        // to 1.
        assertEquals("Lakeside Fire Brigade", notification(7).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, AppPreferences.getOpenInvitations(app));
        // The info title and text come as a separate notification with id 5.
        assertEquals("Welcome", notification(5).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pictureFeedEntryWithoutPreviewStillNotifies() {
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(push("EMERECFeedEntry",
                "message", "Photo of the scene", "author", "Ben Huber", "operationTitle", "Main Street 5", "operationId", "101", "type", "1"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Ben Huber".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
    }

    @Test
    public void newTokenIsRegistered() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(FcmListenerService.class).create().get().onNewToken("token-2");
        // The new token is registered for "device-1".
        waitFor(() -> "token-2".equals(server.registrations().get("device-1")));
    }

    @Test
    public void startupAppliesEndpointsAccountAndInvitations() throws Exception {
        // Carla becomes the signed-in account; her data is read below through the same server
        // field.
        Backend.signIn("carla@example.org");
        // An unused base endpoint is stored first, so the check below proves that startup replaced
        // it with the server's API address.
        AppPreferences.setBaseEndpointUrl(app, "http://127.0.0.1:1/unused/");
        // launch only queues the start intent; the service is then built and started with that
        // intent.
        StartupService.launch(app, true, true);
        Robolectric.buildService(StartupService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // STARTUP_FINISHED is awaited; RECONNECT_FINISHED has been sent by then.
        waitFor(() -> broadcast(BroadcastAction.STARTUP_FINISHED));
        assertTrue(broadcast(BroadcastAction.RECONNECT_FINISHED));
        assertEquals(server.apiUrl(), AppPreferences.getBaseEndpointUrl(app));
        assertEquals(server.account("carla@example.org").guid, AppPreferences.getAccountId(app));
        // Startup also shows Carla's open invitation, a notification whose text names the
        // organisation.
        waitFor(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Lakeside Fire Brigade".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void synchronisationPollsObjectsAndFetchesOperations() throws Exception {
        // sync_method is written to the preferences file before the service is created, so it
        // syncs by polling.
        app.getSharedPreferences("emerec_preferences", 0).edit().putString("sync_method", "POLLING").commit();
        SynchronisationService sync = Robolectric.buildService(SynchronisationService.class).create().get();
        // Binding starts the first sync, which posts to objectList and ends with SYNC_FINISHED.
        sync.onBind(new Intent());
        waitFor(() -> broadcast(BroadcastAction.SYNC_FINISHED));
        assertTrue(server.calls().stream().anyMatch(c -> c.startsWith("POST data/objectList")));
        // requestSync(true) fetches operations, which are stored and announced by
        // OPERATION_ARRIVED.
        sync.requestSync(true);
        waitFor(() -> broadcast(BroadcastAction.OPERATION_ARRIVED));
        assertEquals("Main Street 5, Lakeside", stored(101).getTi());
        sync.onUnbind(new Intent());
    }

    @Test
    public void realtimeJoinsReceivesLeavesAndSendsLocations() throws Exception {
        SocketIOService socket = Robolectric.buildService(SocketIOService.class).create().get();
        SocketIOService.LocalBinder binder = (SocketIOService.LocalBinder) socket.onBind(new Intent());
        List<OperationItem> received = new CopyOnWriteArrayList<>();
        AtomicBoolean connected = new AtomicBoolean();
        binder.setServiceListener(new SocketIOService.ServiceListener() {
            @Override public void onMessage(OperationItem item) { received.add(item); }
            @Override public void onConnected() { connected.set(true); }
        });
        // Both the server-side room join and the listener's onConnected are awaited before the
        // server creates an operation.
        waitFor(() -> server.inRoom("anna@example.org"));
        waitFor(connected::get);

        // The operation created on the server reaches the listener with the returned id and is
        // also stored locally.
        long id = server.createOperation(1, "Traffic accident", "Lake Road 3", 48.21, 16.38);
        waitFor(() -> !received.isEmpty());
        assertEquals(id, received.get(0).getId());
        assertNotNull(stored(id));

        // Going to the background leaves the room and broadcasts APP_SET_TO_BACKGROUND; going to
        // the foreground joins the room again.
        binder.startBackground();
        waitFor(() -> !server.inRoom("anna@example.org"));
        assertTrue(broadcast(BroadcastAction.APP_SET_TO_BACKGROUND));
        binder.startForeground();
        waitFor(() -> server.inRoom("anna@example.org"));

        GeoLocation location = new GeoLocation();
        location.setX(16.38);
        location.setY(48.21);
        // X is the longitude and Y the latitude, so the position's "y" holds 48.21.
        binder.sendLocation(location);
        waitFor(() -> server.account("anna@example.org").position != null);
        assertEquals(48.21, ((Number) ((Map<?, ?>) server.account("anna@example.org").position).get("y")).doubleValue(), 1e-9);
        // the token expired: the server refuses the connection with 401, the app renews the token and connects again
        String oldToken = AppPreferences.getAuthToken(app);
        server.expireAuthTokens();
        // reconnect makes a new connection attempt, which the server refuses until the token has
        // been renewed.
        socket.reconnect();
        waitFor(() -> !oldToken.equals(AppPreferences.getAuthToken(app)) && server.inRoom("anna@example.org"));
        // Destroying the service ends its connection before the server stops.
        socket.onDestroy();
    }

    @Test
    public void leaveTimerRunsWithoutASocketAndEndsWithTheService() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<SocketIOService> unconnected = Robolectric.buildService(SocketIOService.class).create();
        ((SocketIOService.LocalBinder) unconnected.get().onBind(new Intent())).startBackground();
        unconnected.destroy();
        app.getSharedPreferences("emerec_preferences", 0).edit().putString("sync_method", "POLLING").commit();
        SocketIOService withoutSocket = Robolectric.buildService(SocketIOService.class).create().get();
        ((SocketIOService.LocalBinder) withoutSocket.onBind(new Intent())).startBackground();
        // With polling set there is no socket, yet the leave timer still runs and takes the
        // service out of the foreground.
        waitFor(() -> !withoutSocket.isForeground());
        assertTrue(broadcast(BroadcastAction.APP_SET_TO_BACKGROUND));
        // The first service was destroyed before its timer could fire, so it still reports being
        // in the foreground: the timer ends with its service.
        assertTrue(unconnected.get().isForeground());
    }

    @Test
    public void alertSoundsOverDoNotDisturbAtTheChosenVolume() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Do-not-disturb is set to let nothing through, and policy access is granted so the app
        // may change it.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        AppPreferences.setNotificationSoundVolume(app, "custom_volume");
        AppPreferences.setCustomVolumeValue(app, 50);
        Robolectric.buildService(FcmListenerService.class).create().get().onMessageReceived(alert("0"));
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notifications.getCurrentInterruptionFilter());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The alert lifts the filter to INTERRUPTION_FILTER_ALL and sets the ring stream to 50
        // percent of its maximum, divided as integers: for example, a maximum of 7 gives 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void announcementIsSpokenAsOftenAsSet() {
        AppPreferences.setOperationVoiceResponseRepetitionCount(app, 3);
        ServiceController<AnnounceOperationService> announce = Robolectric.buildService(AnnounceOperationService.class,
                new Intent().putExtra("ANNOUNCE_MESSAGE", "Building fire, Main Street 5").putExtra("TTS_VOLUME", 4)).create().startCommand(0, 1);
        // The service runs in the foreground with a notification on "tts_channel".
        assertEquals("tts_channel", shadowOf(announce.get()).getLastForegroundNotification().getChannelId());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not report readiness by itself, so onInit is called here, after
        // which the message is spoken three times, once for each repetition set.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is ready
        assertEquals(List.of("Building fire, Main Street 5", "Building fire, Main Street 5", "Building fire, Main Street 5"), tts.getSpokenTextList());
    }

    @Test
    public void locationTrackingTimesOutSendsFixesAndDeactivates() throws Exception {
        ServiceController<SocketIOService> socket = Robolectric.buildService(SocketIOService.class).create();
        ServiceController<LocationTrackingService> tracking = startTimeOutTracking(socket);
        // The foreground notification shows the full 180 minutes remaining.
        waitFor(() -> String.valueOf(shadowOf(tracking.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT))
                .contains("180 more minutes"));
        ShadowAlarmManager.ScheduledAlarm timeOut = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The time-out alarm is due 180 × 60 × 1000 = 10,800,000 ms from now, with 5 seconds of
        // slack.
        assertEquals(180 * 60 * 1000L, timeOut.getTriggerAtMs() - System.currentTimeMillis(), 5000);

        waitFor(() -> server.inRoom("anna@example.org"));
        Location fix = new Location("fused");
        fix.setLatitude(48.21);
        fix.setLongitude(16.38);
        // A fix passed straight to onLocation is sent to the server through the bound socket
        // service.
        tracking.get().onLocation(fix);
        waitFor(() -> server.account("anna@example.org").position != null);

        // Delivering the alarm's saved intent plays the time-out: transmission is disabled,
        // LOCATION_TRANSMISSION_CHANGED is broadcast and the service stops itself.
        tracking.withIntent(shadowOf(timeOut.operation).getSavedIntent()).startCommand(0, 2); // 180 minutes later
        assertFalse(AppPreferences.getLocationTransmissionEnabled(app));
        assertTrue(broadcast(BroadcastAction.LOCATION_TRANSMISSION_CHANGED));
        assertTrue(shadowOf(tracking.get()).isStoppedBySelf());
        tracking.destroy();
        socket.destroy();
    }

    @Test
    public void stayActiveCancelsTheTimeOutAlarm() {
        ServiceController<SocketIOService> socket = Robolectric.buildService(SocketIOService.class).create();
        ServiceController<LocationTrackingService> tracking = startTimeOutTracking(socket);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertNotNull(alarms.peekNextScheduledAlarm());
        // A "CANCEL_TIME_OUT" start command removes the pending time-out alarm.
        tracking.withIntent(LocationTrackingService.Companion.getIntent(app).setAction("CANCEL_TIME_OUT")).startCommand(0, 2);
        assertNull(alarms.peekNextScheduledAlarm());
        tracking.destroy();
        socket.destroy();
    }

    @Test
    public void aVerticalPanAtTheSameZoomSyncsTheNewArea() {
        SynchronisationService sync = Robolectric.buildService(SynchronisationService.class).create().get();
        // Two windows 0.05 degrees tall that do not overlap, at the same zoom and longitudes; each
        // must trigger its own objectList request.
        sync.onGeoChanged(view(48.20, 48.25));
        waitFor(() -> objectListCalls() == 1);
        sync.onGeoChanged(view(48.30, 48.35));
        waitFor(() -> objectListCalls() == 2);
    }

    private long objectListCalls() {
        // Counts the objectList posts in the server's call log.
        return server.calls().stream().filter(c -> c.startsWith("POST data/objectList")).count();
    }

    /** The map showing longitudes 16.30 to 16.40 between the given latitudes, at zoom 14. */
    private static MapState view(double south, double north) {
        GeoLocation southWest = new GeoLocation(), northEast = new GeoLocation();
        southWest.setX(16.30);
        southWest.setY(south);
        northEast.setX(16.40);
        northEast.setY(north);
        GeoBounds area = new GeoBounds();
        area.setSouthWestGeoLoc(southWest);
        area.setNorthEastGeoLoc(northEast);
        MapState state = new MapState();
        state.setGeoArea(area);
        state.setZoomLevel(14);
        return state;
    }

    /** A NORMAL user's tracking with the three-hour time-out, bound to the given socket service. */
    private ServiceController<LocationTrackingService> startTimeOutTracking(ServiceController<SocketIOService> socket) {
        // Robolectric gives this binder to any bindService call for SocketIOService, so the
        // tracking service binds to the given socket service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SocketIOService.class),
                new ComponentName(app, SocketIOService.class), socket.get().onBind(new Intent()));
        // A NORMAL user with transmission enabled gets the three-hour time-out when started with
        // "TIME_OUT_SERVICE".
        AppPreferences.setLocationUserType(app, "NORMAL");
        AppPreferences.setLocationTransmissionEnabled(app, true);
        return Robolectric.buildService(LocationTrackingService.class,
                LocationTrackingService.Companion.getIntent(app).setAction("TIME_OUT_SERVICE")).create().startCommand(0, 1);
    }
}
