package at.gallavel.emerec.mobile;

import static at.gallavel.emerec.mobile.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.feed.ObjectDetailActivity;
import at.gallavel.emerec.feed.OperationDetailActivity;
import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.BroadcastAction;
import at.gallavel.emerec.mobile.preferences.SettingsActivity;
import at.gallavel.emerec.mobile.service.SocketIOService;
import at.gallavel.emerec.mobile.service.SynchronisationService;
import at.gallavel.emerec.mobile.view.EmergencyMapFragment;
import at.gallavel.emerec.mobile.view.ObjectTypeFilterDialog;

import com.google.android.gms.internal.maps.zzk;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.Server;

/** The main screen against the server stand-in, with a mocked GoogleMap handed to the map fragment. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.OneAddressGeocoder.class)
public class MainActivityTest {
    /** The platform geocoder (a Google service): every query finds one address. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Hydrant Street 1");
            address.setLatitude(48.21);
            address.setLongitude(16.37);
            return List.of(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return getFromLocationName("", max);
        }
    }

    private Server server;
    private final Application app = ApplicationProvider.getApplicationContext();
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private final ICameraUpdateFactoryDelegate cameraUpdates = mock(ICameraUpdateFactoryDelegate.class, RETURNS_MOCKS);
    private final SocketIOService.LocalBinder socket = mock(SocketIOService.LocalBinder.class);
    private GoogleMap map;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        server = Backend.start("anna@example.org");
        AppPreferences.setAccountId(app, String.valueOf(server.account("anna@example.org").id));
        AppPreferences.setShowContactsPermission(app, true);
        AppPreferences.setOnboardingFinished(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BitmapDescriptorFactory.zza(mock(zzk.class, RETURNS_MOCKS));
        CameraUpdateFactory.zza(cameraUpdates);
        shadowOf(app.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        SynchronisationService sync = Robolectric.setupService(SynchronisationService.class);
        bind(SynchronisationService.class, sync.onBind(new Intent()));
        bind(SocketIOService.class, socket);
    }

    private void bind(Class<?> service, android.os.IBinder binder) {
        Intent intent = new Intent(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private void launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        map = mock(GoogleMap.class);
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        when(map.getCameraPosition()).thenReturn(new CameraPosition(new LatLng(48.2083, 16.3725), 15, 0, 0));
        Projection projection = mock(Projection.class);
        LatLngBounds bounds = new LatLngBounds(new LatLng(48.19, 16.35), new LatLng(48.22, 16.39));
        when(projection.getVisibleRegion()).thenReturn(new VisibleRegion(bounds.southwest, bounds.southwest, bounds.northeast, bounds.northeast, bounds));
        when(projection.fromScreenLocation(any())).thenReturn(bounds.getCenter());
        when(map.getProjection()).thenReturn(projection);
        when(map.addMarker(any())).thenAnswer(call -> {
            Marker marker = mock(Marker.class);
            MarkerOptions options = call.getArgument(0);
            when(marker.getPosition()).thenReturn(options.getPosition());
            when(marker.getId()).thenReturn("m" + markers.size());
            markers.put(marker, options);
            return marker;
        });
        fragment().onMapReady(map);
        idle();
    }

    private void launch() {
        launch(new Intent(app, MainActivity.class));
    }

    private EmergencyMapFragment fragment() {
        return (EmergencyMapFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Marker marker(String title) {
        for (Map.Entry<Marker, MarkerOptions> e : markers.entrySet()) {
            if (title.equals(e.getValue().getTitle())) return e.getKey();
        }
        return null;
    }

    /** Syncs with the server: the operation list and, for the visible area, the objects. */
    private void showMapArea() throws InterruptedException {
        fragment().onCameraChange(map.getCameraPosition());
        waitFor(() -> marker("Main Street 5, Lakeside") != null && marker("Hydrant H-12") != null);
    }

    private Intent nextStarted() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void storeObjects() throws InterruptedException {
        launch();
        showMapArea();
    }

    @Test
    public void mapShowsServerObjectsAsMarkersAndSendsTheVisibleArea() throws Exception {
        launch();
        verify(map).setMapType(GoogleMap.MAP_TYPE_NORMAL);
        showMapArea();
        assertTrue(String.join("\n", server.calls()).contains("POST data/objectList"));

        ArgumentCaptor<GoogleMap.OnMarkerClickListener> click = ArgumentCaptor.forClass(GoogleMap.OnMarkerClickListener.class);
        verify(map, atLeastOnce()).setOnMarkerClickListener(click.capture());
        click.getValue().onMarkerClick(marker("Main Street 5, Lakeside"));
        assertEquals(OperationDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void filterDialogHidesTypesAndSetsTheMapType() throws Exception {
        launch();
        showMapArea();
        Marker hydrant = marker("Hydrant H-12");
        activity.findViewById(R.id.mapTypeButton).performClick();
        idle();
        androidx.appcompat.app.AlertDialog shown = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ObjectTypeFilterDialog) shown = (androidx.appcompat.app.AlertDialog) ((ObjectTypeFilterDialog) f).getDialog();
        }
        shown.findViewById(ViewIds.mapTypeHybridBtn).performClick();
        verify(map).setMapType(GoogleMap.MAP_TYPE_HYBRID);
        androidx.recyclerview.widget.RecyclerView list = shown.findViewById(R.id.mapObjectListView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ((android.widget.CheckBox) list.getChildAt(0)).performClick(); // hydrants
        assertEquals("HYDRANT", AppPreferences.getMapObjectFilters(app));
        waitFor(() -> removed(hydrant));
    }

    private static boolean removed(Marker marker) {
        return org.mockito.Mockito.mockingDetails(marker).getInvocations().stream()
                .anyMatch(i -> i.getMethod().getName().equals("remove"));
    }

    @Test
    public void zoomAndMyLocationButtons() throws Exception {
        launch();
        activity.onZoomInClicked(null);
        verify(cameraUpdates).zoomIn();
        View myLocation = activity.findViewById(R.id.myLocationButton);
        myLocation.performClick();
        myLocation.performClick();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        myLocation.performClick();
        flags = activity.getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    private void search(String query) throws InterruptedException {
        activity.onSearchClicked(null);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchView).getVisibility());
        android.widget.SearchView field = activity.findViewById(R.id.searchViewQuery);
        field.setQuery(query, false);
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        ListView list = activity.findViewById(R.id.listViewSearchResult);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
    }

    private List<String> rows() {
        ListView list = activity.findViewById(R.id.listViewSearchResult);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.searchResultText)).getText().toString());
        }
        return rows;
    }

    @Test
    public void searchAsksTheServerAndATapMovesTheMap() throws Exception {
        launch();
        search("Hydrant");
        assertTrue(String.join("\n", server.calls()).contains("POST data/search"));
        waitFor(() -> rows().size() == 2);
        assertTrue(rows().contains("Hydrant Street 1"));
        ListView list = activity.findViewById(R.id.listViewSearchResult);
        list.performItemClick(null, rows().indexOf("Hydrant H-12"), 0);
        verify(cameraUpdates).newLatLng(new LatLng(48.2079, 16.3731));
    }

    @Test
    public void offlineSearchUsesTheDatabaseAndASwipeHidesTheOperation() throws Exception {
        storeObjects();
        shadowOf(activity.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        search("Main");
        assertEquals("Main Street 5, Lakeside", rows().get(0));
        ListView list = activity.findViewById(R.id.listViewSearchResult);
        ViewGroup swipeRow = (ViewGroup) list.getAdapter().getView(0, null, list);
        ((ViewGroup) swipeRow.getChildAt(1)).getChildAt(0).performClick();
        MapObjectDao dao = new MapObjectDao(app);
        dao.open();
        OperationItem operation = dao.getOperation(101);
        dao.clear();
        assertFalse(operation.isVisible());
    }

    @Test
    public void objectPanelShowsAMapPointAndLoadsObjectDetails() throws Exception {
        storeObjects();
        ArgumentCaptor<GoogleMap.OnMapClickListener> mapClick = ArgumentCaptor.forClass(GoogleMap.OnMapClickListener.class);
        verify(map).setOnMapClickListener(mapClick.capture());
        mapClick.getValue().onMapClick(new LatLng(48.21, 16.38));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapObjectView).getVisibility());
        assertEquals("Point of interest", ((TextView) activity.findViewById(R.id.textViewObjectType)).getText().toString());
        waitFor(() -> "Hydrant Street 1".equals(((TextView) activity.findViewById(R.id.textViewObjectTitle)).getText().toString()));

        activity.findViewById(R.id.frameLayoutObjectHeader).performClick();
        ArgumentCaptor<GoogleMap.OnMarkerClickListener> click = ArgumentCaptor.forClass(GoogleMap.OnMarkerClickListener.class);
        verify(map, atLeastOnce()).setOnMarkerClickListener(click.capture());
        click.getValue().onMarkerClick(marker("Town hall"));
        Intent poi = nextStarted();
        assertEquals(ObjectDetailActivity.class.getName(), poi.getComponent().getClassName());
        assertEquals(202L, poi.getLongExtra("EXTRA_OBJECT_ID", -1));

        click.getValue().onMarkerClick(marker("Hydrant H-12"));
        TableLayout table = activity.findViewById(R.id.textViewAttributeTable);
        waitFor(() -> table.getChildCount() > 0 && ((TextView) table.getChildAt(0).findViewById(R.id.objectAttributeValue)).getText().length() > 0);
        assertEquals("Flow: ", ((TextView) table.getChildAt(0).findViewById(R.id.objectAttributeKey)).getText().toString());
        assertEquals("1600 l/min", ((TextView) table.getChildAt(0).findViewById(R.id.objectAttributeValue)).getText().toString());
    }

    @Test
    public void navigateButtonHandsTheTappedPlaceToTheNavigationApp() {
        launch();
        installMaps();
        ArgumentCaptor<GoogleMap.OnMapClickListener> mapClick = ArgumentCaptor.forClass(GoogleMap.OnMapClickListener.class);
        verify(map).setOnMapClickListener(mapClick.capture());
        mapClick.getValue().onMapClick(new LatLng(48.21, 16.38));
        idle();
        activity.onNavigationStartClicked(null);
        Intent started = nextStarted();
        assertEquals("google.navigation:q=48.210000,16.380000&mode=d", started.getDataString());
        assertEquals("com.google.android.apps.maps", started.getPackage());
    }

    @Test
    public void notificationWithNaviStartNavigatesToTheOperation() throws Exception {
        storeObjects();
        controller.pause().stop().destroy();
        installMaps();
        launch(new Intent(app, MainActivity.class).putExtra("notificationArrived", true).putExtra("objectID", 101L).putExtra("naviStart", true));
        Intent navigation = nextStarted();
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertTrue(navigation.getDataString().startsWith("google.navigation:q="));
        assertEquals(OperationDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private void installMaps() {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.google.android.apps.maps";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName maps = new ComponentName(info.packageName, "Navigate");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
    }

    @Test
    public void drawerSettingsShowsTheBadgeWhileAnInvitationIsOpen() {
        AppPreferences.setOpenInvitations(app, 1);
        launch();
        android.widget.Adapter drawer = ((ListView) activity.findViewById(R.id.navigation_drawer)).getAdapter();
        at.gallavel.emerec.mobile.model.DrawerMenuItem settings = (at.gallavel.emerec.mobile.model.DrawerMenuItem) drawer.getItem(drawer.getCount() - 1);
        assertEquals("Settings", settings.getTitle());
        assertEquals(R.drawable.ic_settings_badge, settings.getIcon());
    }

    @Test
    public void drawerOpensTheScreens() throws Exception {
        launch();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) titles.add(((at.gallavel.emerec.mobile.model.DrawerMenuItem) drawer.getAdapter().getItem(i)).getTitle());
        assertTrue(titles.contains("Contacts"));
        drawer.performItemClick(null, titles.indexOf("Operations"), 0);
        assertEquals(OperationListActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawer.performItemClick(null, titles.indexOf("Settings"), 0);
        Intent settings = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("nothing", settings.getStringExtra("change"));
    }

    @Test
    public void volumeMenuStepsThroughTheModes() {
        launch();
        AppPreferences.setNotificationSoundVolume(app, "mute_volume");
        shadowOf(activity).clickMenuItem(R.id.action_volume);
        assertEquals("ringtone_volume", AppPreferences.getNotificationSoundVolume(app));
        shadowOf(activity).clickMenuItem(R.id.action_volume);
        assertEquals("custom_volume", AppPreferences.getNotificationSoundVolume(app));
        shadowOf(activity).clickMenuItem(R.id.action_volume);
        assertEquals("mute_volume", AppPreferences.getNotificationSoundVolume(app));
    }

    @Test
    public void locationTransmissionIconShowsWhileTrackingRuns() {
        launch();
        android.app.ActivityManager.RunningServiceInfo tracking = new android.app.ActivityManager.RunningServiceInfo();
        tracking.service = new ComponentName(app, at.gallavel.emerec.mobile.service.LocationTrackingService.class);
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setServices(List.of(tracking));
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_location_transmission).isVisible());
    }

    @Test
    public void notificationOpensTheOperationAndInfoShowsADialog() throws Exception {
        storeObjects();
        controller.pause().stop().destroy();
        launch(new Intent(app, MainActivity.class).putExtra("notificationArrived", true).putExtra("objectID", 101L));
        assertEquals(OperationDetailActivity.class.getName(), nextStarted().getComponent().getClassName());

        controller.newIntent(new Intent().putExtra("infoTitle", "Drill").putExtra("infoText", "Friday 7 pm"));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Friday 7 pm", shadowOf(dialog).getMessage().toString());

        controller.newIntent(new Intent("ACTION_MOVE_MAP").putExtra("EXTRA_MAP_POSITION", new LatLng(48.3, 16.4)));
        verify(cameraUpdates).newLatLng(new LatLng(48.3, 16.4));
    }

    @Test
    public void tokenChangeBeforeTheSyncServiceIsBoundDoesNotCrash() {
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, SynchronisationService.class));
        launch();
        app.sendBroadcast(new Intent(BroadcastAction.TOKEN_CHANGED.getAction()));
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void boundSocketServiceFollowsTheScreen() throws Exception {
        launch();
        verify(socket).setServiceListener(any());
        verify(socket, atLeastOnce()).startForeground();
        controller.pause();
        verify(socket).startBackground();
        controller.resume();
        activity.openFileOutput("cache", 0).close();
        app.sendBroadcast(new Intent(BroadcastAction.LOGOUT_REQUESTED.getAction()));
        idle();
        assertEquals(0, activity.getFilesDir().list().length);
    }
}
