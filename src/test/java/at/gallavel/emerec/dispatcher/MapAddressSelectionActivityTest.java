/*
 * Robolectric tests of the map address picker, using two shadows. MapViewShadow keeps the screen's
 * map-ready callback, so setup can hand the screen a Mockito GoogleMap. GeocoderShadow answers
 * reverse lookups from static fields that each test sets. Listeners the screen registers on the
 * mocked map are captured with ArgumentCaptor and called by hand to play camera moves and stops.
 * instrumentedPackages lets Robolectric shadow classes in the maps package. The tests cover
 * sending the centre's address, the lookup status hints, the location permission request, the map
 * type choice, and place search.
 */
package at.gallavel.emerec.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

/** Google Maps can't draw here: the screen gets a mocked map through its own ready callback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapAddressSelectionActivityTest.MapViewShadow.class, MapAddressSelectionActivityTest.GeocoderShadow.class},
        instrumentedPackages = "com.google.android.gms.maps")
public class MapAddressSelectionActivityTest extends DispatcherTestBase {

    @Implements(MapView.class)
    public static class MapViewShadow extends ShadowViewGroup {
        /**
         * The field is static, so it holds the callback of whichever MapView last asked for its
         * map, and each setup overwrites it.
         */
        static OnMapReadyCallback callback;

        @Implementation
        protected void getMapAsync(OnMapReadyCallback c) {
            // The callback is stored but never called here; setup calls onMapReady itself once the
            // activity exists.
            callback = c;
        }
    }

    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * These static fields outlive each test, so setup resets all three; each lookup reads them
         * at the moment it is called.
         */
        static List<Address> found;
        static boolean present;
        static boolean fails;

        @Implementation
        protected static boolean isPresent() {
            return present;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
            // fails is checked before found, so a failing lookup throws even when addresses are
            // set.
            if (fails) throw new IOException("service down");
            return found;
        }
    }

    private final GoogleMap map = mock(GoogleMap.class);
    private Activity activity;

    @Before
    public void launchWithAMockedMap() {
        // The address lines and coordinates match the camera target below, so the first lookup at
        // the centre returns this address.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Main Street 5");
        address.setAddressLine(1, "1234 Lakeside");
        address.setLatitude(48.2083);
        address.setLongitude(16.3725);
        GeocoderShadow.found = Collections.singletonList(address);
        GeocoderShadow.present = true;
        GeocoderShadow.fails = false;
        // Mockito would otherwise return null from getUiSettings, and any call the screen makes on
        // the settings would fail.
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        // The camera rests at 48.2083, 16.3725 with zoom 15, which is the point the screen looks
        // up.
        when(map.getCameraPosition()).thenReturn(new CameraPosition(new LatLng(48.2083, 16.3725), 15, 0, 0));
        activity = Robolectric.buildActivity(MapAddressSelectionActivity.class).setup().get();
        // The map is delivered after setup, because the callback is only captured during it.
        MapViewShadow.callback.onMapReady(map);
        idle();
    }

    private TextView line(int id) {
        return activity.findViewById(id);
    }

    private void cameraStops() {
        ArgumentCaptor<GoogleMap.OnCameraIdleListener> stops = ArgumentCaptor.forClass(GoogleMap.OnCameraIdleListener.class);
        // verify's default of exactly one call holds across repeated calls here, since the idle
        // listener is registered only once; the captured listener is fired, then the looper is
        // drained so the lookup's text is shown.
        verify(map).setOnCameraIdleListener(stops.capture());
        stops.getValue().onCameraIdle();
        idle();
    }

    @Test
    public void sendsBackTheAddressUnderTheMapCentre() {
        assertEquals("Main Street 5", line(ViewIds.result_line1).getText().toString());
        // The second line joins the second address line with both coordinates at five decimals:
        // 48.2083 becomes 48.20830 and 16.3725 becomes 16.37250.
        assertEquals("1234 Lakeside, 48.20830, 16.37250", line(ViewIds.result_line2).getText().toString());

        activity.findViewById(ViewIds.action_send).performClick();
        // Send returns a Locality.Address under "address" and finishes the screen.
        Locality.Address picked = shadowOf(activity).getResultIntent().getParcelableExtra("address");
        assertEquals("Main Street 5", picked.getLine1());
        assertEquals(48.2083, picked.getLatitude(), 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsMovingNotFoundFailedAndNoGeocoder() {
        ArgumentCaptor<GoogleMap.OnCameraMoveStartedListener> moving = ArgumentCaptor.forClass(GoogleMap.OnCameraMoveStartedListener.class);
        verify(map).setOnCameraMoveStartedListener(moving.capture());
        // A gesture-started move shows the progress view and disables send until the camera stops.
        moving.getValue().onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.progress).getVisibility());
        assertFalse(activity.findViewById(ViewIds.action_send).isEnabled());

        // An empty result gives the not-found hint.
        GeocoderShadow.found = Collections.emptyList();
        cameraStops();
        assertEquals("No address found here", line(ViewIds.result_line1).getHint().toString());
        // found is still empty, but the throw comes first, giving the lookup-failed hint.
        GeocoderShadow.fails = true;
        cameraStops();
        assertEquals("The address could not be looked up", line(ViewIds.result_line1).getHint().toString());
        // With no geocoder, the unavailable hint is shown even though fails is still true.
        GeocoderShadow.present = false;
        cameraStops();
        assertEquals("Address lookup is not available on this device", line(ViewIds.result_line1).getHint().toString());
    }

    @Test
    public void centresOnMyLocationSwitchesTheMapTypeAndSearchesAPlace() {
        activity.findViewById(ViewIds.action_center).performClick();
        // The centre button asks for coarse location; only the first permission requested is
        // checked.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.findViewById(ViewIds.action_toggle_layers).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        verify(map).setMapType(GoogleMap.MAP_TYPE_HYBRID);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, AppPreferences.getMapType(activity));

        // Inside the try, the static factory returns null by default, and any() still matches that
        // null, so animateCamera can be verified without the maps runtime.
        try (MockedStatic<CameraUpdateFactory> cameras = mockStatic(CameraUpdateFactory.class)) {
            activity.findViewById(ViewIds.action_search).performClick();
            Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
            Place place = Place.builder().setName("Lake Road 1").setAddress("Lake Road 1, 1234 Lakeside")
                    .setLatLng(new LatLng(48.21, 16.37)).build();
            // The picked place comes back under "places/selected_place" and moves the camera.
            shadowOf(activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("places/selected_place", place));
            verify(map).animateCamera(any());
        }
        cameraStops();
        // The geocoder would still answer Main Street 5, so the address shown after the stop comes
        // from the picked place.
        assertEquals("Lake Road 1, 1234 Lakeside", line(ViewIds.result_line1).getText().toString());
    }
}
