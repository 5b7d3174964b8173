/*
 * Shows operation and address items on a Google map. Most items are grouped by a ClusterManager,
 * and the one selected item gets its own highlighted marker. Operation items come in through
 * updateItems and are keyed in itemsById; address items come in through setRemoteItems and are
 * kept in localItems and remoteItems. Tapping a cluster of 100 or fewer items moves them into
 * plain markers in markerItems, which are dropped when the whole zoom level falls. The selection
 * fields are shared by the selection, update, click and camera-change handlers. All camera moves
 * go through a CameraState, and onMapReady must have run before the map- and cluster-dependent
 * methods are used.
 */
package at.gallavel.emerec.mobile.view;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import at.gallavel.emerec.mobile.MainActivity;
import at.gallavel.emerec.mobile.MapController;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model2.AddressItem;
import at.gallavel.emerec.mobile.model2.MapItem;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.logging.ActivityLogger;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.CameraHost;
import at.gallavel.emerec.mobile.navigation.CameraState;
import at.gallavel.emerec.mobile.navigation.MarkerIcons;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Registers itself as the map's camera-change and marker-click listener and as the cluster
 * manager's cluster and cluster-item click listener, in onMapReady and setupClusterManager.
 */
public class EmergencyMapFragment extends Fragment implements
    GoogleMap.OnCameraChangeListener, OnMapReadyCallback,
    ClusterManager.OnClusterItemClickListener<MapItem>,
    ClusterManager.OnClusterClickListener<MapItem>,
    GoogleMap.OnMarkerClickListener {

    /**
     * Static, so one view is shared by every instance; onCreateView detaches it from its previous
     * parent before inflating and storing a new one.
     */
    private static View cachedView = null;
    /**
     * Assigned only in onAttach when the activity implements MapController; onMapReady,
     * onCameraChange and the click handlers call it without a null check, so the hosting activity
     * is expected to implement it.
     */
    private MapController host = null;
    /**
     * Created once in onCreateView; every camera move sets target, zoom, bearing, tilt or an
     * update on it and then calls apply(map); its settled flag is read and cleared in
     * onCameraChange.
     */
    private CameraState cameraController;
    /**
     * Decides whether followLocation moves the camera and whether onCameraChange pulls the camera
     * back to the device location (FOLLOW and FOLLOW_ONCE) or toward the selected item.
     */
    private MainActivity.LocationFollowMode trackingMode;
    private Activity activity;
    private GoogleMap map;
    private ClusterManager<MapItem> clusterManager;
    private DefaultClusterRenderer<MapItem> clusterRenderer;
    /**
     * Operation items currently held by the cluster manager, by id; updateItems removes ids absent
     * from the latest list and onClusterClick removes items it turns into plain markers.
     */
    private HashMap<Long, MapItem> itemsById = new HashMap<>();
    /**
     * Plain markers made by onClusterClick for items taken out of a cluster, mapped to their item;
     * cleared when the integer zoom level drops.
     */
    private HashMap<Marker, MapItem> markerItems = new HashMap<>();
    private Marker targetMarker = null;
    /**
     * The MapItem for the current selection, whose normal marker is hidden while selectedMarker
     * stands in for it; the cluster renderer may rebind it to the rendered instance.
     */
    private MapItem selectedItem = null;
    /**
     * The OperationItem handed to selectItem; the renderer hides the cluster marker whose id
     * matches it.
     */
    private OperationItem selectedObject = null;
    private Marker selectedMarker = null;
    /**
     * Address items added by setRemoteItems; items with a negative id are styled and clickable
     * only while they are in this set.
     */
    private Set<MapItem> localItems = new HashSet<>();
    /**
     * The same address MapItems keyed by id, so selectItem can find them.
     */
    private Map<Long, MapItem> remoteItems = new HashMap<>();
    /**
     * Starts at -1 before the first camera change and is compared with each new zoom to detect
     * zoom changes.
     */
    private float lastZoom = -1;
    /**
     * Set by selectItem and updateSelectedItem so that following camera changes recenter on the
     * selected item; cleared by clearSelection, by a non-settled change in followSelectedItem, and
     * by every change while tracking the location.
     */
    private boolean cameraUpdatePending = false;

    public static EmergencyMapFragment newInstance() {
        return new EmergencyMapFragment();
    }

    /**
     * Returns true when no item matched, not when one did. It checks selectedItem, then
     * selectedObject, then the plain markers, stopping at the first id match, and only copies T
     * and L when the stored getT is smaller. Example: stored getT 5 and incoming 7 moves the
     * markers and returns false; incoming 5 changes nothing but still returns false, so
     * updateItems leaves the item alone.
     */
    private boolean updateMatchingItem(OperationItem item) {
        boolean noItemFound = true;

        if ((selectedItem != null) && (selectedItem.getId() == item.getId())) {
            noItemFound = false;
            if (selectedItem.getT() < item.getT()) {
                selectedItem.setT(item.getT());
                selectedItem.setL(item.getL());
                if (selectedMarker != null) {
                    // getY is used as latitude and getX as longitude, as in every LatLng this
                    // class builds from getL.
                    selectedMarker.setPosition(new LatLng(
                            item.getL().getY(), item.getL().getX()));
                }
                // Re-puts the selected instance under its id so that findMarker's itemsById lookup
                // resolves to it and its cluster marker moves too.
                itemsById.put(selectedItem.getId(), selectedItem);
                Marker marker = findMarker(selectedItem);
                if (marker != null) {
                    marker.setPosition(new LatLng(
                            item.getL().getY(), item.getL().getX()));
                }
            }
        }

        if (noItemFound) {
            if ((selectedObject != null) && (selectedObject.getId() == item.getId())) {
                noItemFound = false;
                if (selectedObject.getT() < item.getT()) {
                    selectedObject.setT(item.getT());
                    selectedObject.setL(item.getL());
                    if (selectedMarker != null) {
                        selectedMarker.setPosition(new LatLng(
                                item.getL().getY(), item.getL().getX()));
                    }
                }
            }
        }

        // Only reached when neither selection matched; plain markers are searched last and the
        // loop stops at the first id match.
        if (noItemFound) {
            for (Map.Entry<Marker, MapItem> pair : markerItems.entrySet()) {
                Marker marker = pair.getKey();
                MapItem mapItem = pair.getValue();
                if (mapItem.getId() == item.getId()) {
                    noItemFound = false;
                    if (mapItem.getT() < item.getT()) {
                        mapItem.setT(item.getT());
                        mapItem.setL(item.getL());
                        marker.setPosition(new LatLng(
                                item.getL().getY(), item.getL().getX()));
                    }
                    break;
                }
            }
        }

        return noItemFound;
    }

    /**
     * Replaces any earlier selected marker with one drawn with the active icon; map must already
     * be set, since it is not checked here.
     */
    public synchronized void showSelectedMarker(OperationItem item) {
        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
        }
        MarkerOptions options = createMarkerOptions(item, true);
        selectedMarker = map.addMarker(options);
    }

    /**
     * Runs only after a selection set cameraUpdatePending. A settled change with any zoom
     * difference from lastZoom recenters on the selected item and keeps the flag. A non-settled
     * change clears the flag, so later changes leave the camera alone. Example: lastZoom 14 and a
     * settled change to 15 recenters; a settled change that stays at 14 does not.
     */
    private void followSelectedItem(CameraPosition cameraPosition, boolean settled) {
        if (!cameraUpdatePending) {
            return;
        }
        if (selectedItem.getL().isValid()) {
            double lat = selectedItem.getL().getY();
            double lng = selectedItem.getL().getX();
            boolean zoomChanged = Math.abs(cameraPosition.zoom - lastZoom) > 0;
            if (settled) {
                if (zoomChanged) {
                    LatLng position = new LatLng(lat, lng);
                    cameraController.setTarget(position);
                    cameraController.apply(map);
                }
            } else {
                cameraUpdatePending = false;
            }
        }
    }

    /**
     * Compares the camera target with the host's current location in metres. A settled change
     * recenters when the camera is more than 1 m off. Otherwise a zoom change recenters at once.
     * Without a zoom change, a gap beyond half the scale width goes to host.moveToCurrentLocation,
     * and a smaller gap over 1 m recenters directly. Example: a 200 m scale gives a 100 m
     * tolerance, so 150 m goes to the host and 50 m recenters here.
     */
    private void adjustCameraToLocation(CameraPosition cameraPosition, boolean settled) {
        double lat = cameraPosition.target.latitude;
        double lng = cameraPosition.target.longitude;

        Location location = host.getCurrentLocation();
        if (location == null) {
            return;
        }
        double myLat = location.getLatitude();
        double myLng = location.getLongitude();

        // A throwaway Location exists only so distanceTo can measure the gap.
        Location cameraLocation = new Location("tmp");
        cameraLocation.setLatitude(lat);
        cameraLocation.setLongitude(lng);

        float cameraDistance = location.distanceTo(cameraLocation);
        // getScaleMeters returns 0 without a projection or when detached, so the tolerance is then
        // 0 and any gap hands control to the host.
        float scaleLength = getScaleMeters();
        String message = "distance between target and real location is " + cameraDistance
            + ", tolerance is " + (scaleLength /  2);

        if (settled) {
            if (cameraDistance > 1) {
                LatLng position = new LatLng(myLat, myLng);
                cameraController.setTarget(position);
                cameraController.apply(map);
            }
        } else {
            if (Math.abs(cameraPosition.zoom - lastZoom) > 0) {
                LatLng position = new LatLng(myLat, myLng);
                cameraController.setTarget(position);
                cameraController.apply(map);
            } else {
                if (cameraDistance > (scaleLength /  2)) {
                    host.moveToCurrentLocation();
                } else if (cameraDistance > 1) {
                    LatLng position = new LatLng(myLat, myLng);
                    cameraController.setTarget(position);
                    cameraController.apply(map);
                }
            }
        }
    }

    /**
     * Copies each field into a new MapItem by its setter. AddressItem and MapItem values are
     * passed in here too, so both are OperationItem types.
     */
    private MapItem copyToMapItem(OperationItem item) {
        MapItem mapItem = new MapItem();
        mapItem.setAi(item.getAi());
        mapItem.setAtt(item.getAtt());
        mapItem.setD(item.getD());
        mapItem.setId(item.getId());
        mapItem.setL(item.getL());
        mapItem.setM(item.getM());
        mapItem.setT(item.getT());
        mapItem.setTi(item.getTi());
        mapItem.setTy(item.getTy());
        mapItem.setShowFeed(item.getShowFeed());
        mapItem.setResponseState(item.getResponseState());
        mapItem.setTa(item.getTa());
        mapItem.setA(item.getA());
        mapItem.setSys(item.getSys());
        return mapItem;
    }

    /**
     * Looks up the nested MapFragment with id map in the child fragment manager; the result is
     * null if the inflated layout lacks it.
     */
    private MapFragment getMapFragment() {
        String sdkInfo = "sdk: " + Build.VERSION.SDK_INT;
        String releaseInfo = "release: " + Build.VERSION.RELEASE;
        return (MapFragment)getChildFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * Search order is the renderer's marker for this instance, then the renderer's marker for the
     * instance stored under the same id in itemsById, then the plain markers by id, and last
     * selectedMarker when this is the selected item. Returns null if none match, for example when
     * the item is inside a cluster.
     */
    private Marker findMarker(MapItem item) {
        Marker marker = clusterRenderer.getMarker(item);
        if (marker != null) {
            return marker;
        } else {
            MapItem mapItem = itemsById.get(item.getId());
            if (mapItem != null) {
                marker = clusterRenderer.getMarker(mapItem);
                if (marker != null) {
                    return marker;
                }
            }
        }

        for (Map.Entry<Marker, MapItem> entry : markerItems.entrySet()) {
            MapItem mapItem = entry.getValue();
            if (mapItem.getId() == item.getId()) {
                return entry.getKey();
            }
        }

        if ((selectedItem != null) && (selectedItem.getId() == item.getId())
                && (selectedMarker != null)) {
            return selectedMarker;
        }

        return null;
    }

    /**
     * The anchor (0.5, 1) sets the bottom centre of the icon on the position, so the icon's lower
     * edge marks the point; selected items get the active icon.
     */
    private MarkerOptions createMarkerOptions(OperationItem item, boolean selected) {
        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(item.getL().getY(), item.getL().getX()));
        if (selected) {
            options.icon(MarkerIcons.getActiveIcon(item));
        } else {
            options.icon(MarkerIcons.getIcon(item));
        }
        options.anchor(0.5f, 1);
        options.draggable(false);
        return options;
    }

    /**
     * Builds the cluster manager with a grid-based algorithm wrapped in a pre-caching decorator,
     * plus a renderer that hides the selected object's marker. It also routes all map marker
     * clicks to onMarkerClick, which hands them to the cluster manager first. Does nothing when
     * googleMap is null.
     */
    private void setupClusterManager(GoogleMap googleMap) {
        if (googleMap == null) {
            return;
        }
        try {
            clusterManager = new ClusterManager<>(activity, googleMap);
            if (clusterManager != null) {
                clusterManager.setAlgorithm(
                        new PreCachingAlgorithmDecorator<>(new GridBasedAlgorithm<>()));
                clusterRenderer = new DefaultClusterRenderer<MapItem>(activity, googleMap,
                        clusterManager) {

                    @Override
                    protected void onBeforeClusterItemRendered(
                            MapItem item, MarkerOptions markerOptions) {
                        super.onBeforeClusterItemRendered(item, markerOptions);
                        // A negative-id item outside localItems keeps only the superclass's
                        // default options.
                        if (item.getId() < 0) {
                            if ((localItems != null) && (localItems.contains(item) == false)) {
                                return;
                            }
                        }
                        // The selected object's cluster marker is made invisible because
                        // selectedMarker draws it, and selectedItem is pointed at the instance
                        // being rendered.
                        if ((selectedObject != null) && (selectedObject.getId() == item.getId())) {
                            markerOptions.visible(false);
                            selectedItem = item;
                        } else {
                            markerOptions.icon(MarkerIcons.getIcon(item));
                        }
                        markerOptions.anchor(0.5f, 1);
                        markerOptions.draggable(false);
                    }
                };
                // Starting minimum cluster size comes from preferences; setMinClusterSize can
                // change it later.
                clusterRenderer.setMinClusterSize(AppPreferences.getMapMinClusterSize(activity));
                clusterManager.setRenderer(clusterRenderer);
                clusterManager.setOnClusterItemClickListener(this);
                clusterManager.setOnClusterClickListener(this);
                googleMap.setOnMarkerClickListener(this);
            }
        } catch (Exception ex) {
            // Any exception ends setup where it happened, so listeners or the renderer after the
            // failing step are not installed.
            Log.getStackTraceString(ex);
        }
    }

    /**
     * The dark style is used when the preference is map_style_dark, or when it is map_style_device
     * and the device is in night mode, since && binds tighter than ||; otherwise null restores the
     * default style. Example: map_style_device in day mode gives the default style.
     */
    private void applyMapStyle() {
        try {
            if (((activity.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    && Objects.equals(AppPreferences.getMapStyle(activity), "map_style_device")
                    || Objects.equals(AppPreferences.getMapStyle(activity), "map_style_dark")) {
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                        activity, R.raw.dark_map_style));
            } else {
                map.setMapStyle(null);
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a negative-id item outside localItems, leaving the click unhandled.
     * Otherwise it hands the item to host.setItemVisible with false, removes the target marker and
     * consumes the click.
     */
    @Override
    public boolean onClusterItemClick(MapItem item) {
        if ((localItems.contains(item) == false) && (item.getId() < 0)) {
            return false;
        }

        ActivityLogger.logInfo("onClusterItemClick");
        host.setItemVisible(item, false);
        removeTargetMarker(true);
        return true;
    }

    /**
     * Clears the old selection first. It then finds the item in itemsById, remoteItems or the
     * plain markers, hiding a plain marker if found, and hides its rendered cluster marker. If
     * nothing was hidden, it adds a fresh copy to the cluster manager and selects that copy.
     * Finally it draws the selected marker and sets cameraUpdatePending so camera changes recenter
     * on it.
     */
    public void selectItem(OperationItem item) {
        if (map == null) {
            return;
        }
        clearSelection();
        selectedItem = itemsById.get(item.getId());
        if (selectedItem == null) {
            selectedItem = remoteItems.get(item.getId());
        }
        boolean markerHidden = false;
        if (selectedItem == null) {
            for (Map.Entry<Marker, MapItem> pair : markerItems.entrySet()) {
                MapItem mapItem = pair.getValue();
                Marker marker = pair.getKey();
                if (mapItem.getId() == item.getId()) {
                    marker.setVisible(false);
                    markerHidden = true;
                    selectedItem = mapItem;
                    break;
                }
            }
        }

        if (selectedItem != null) {
            Marker marker = clusterRenderer.getMarker(selectedItem);
            if (marker != null) {
                marker.setVisible(false);
                markerHidden = true;
            }
        }

        // Neither a plain nor a rendered marker was hidden, so a copy is added and indexed;
        // clearSelection can later find and restore its marker.
        if ((markerHidden == false) && (clusterManager != null)) {
            MapItem mapItem = copyToMapItem(item);
            clusterManager.addItem(mapItem);
            itemsById.put(mapItem.getId(), mapItem);
            clusterManager.cluster();
            selectedItem = mapItem;
        }

        showSelectedMarker(item);

        selectedObject = item;
        cameraUpdatePending = true;
    }

    public void setTrackingMode(MainActivity.LocationFollowMode mode) {
        trackingMode = mode;
    }

    /**
     * Sets the bottom map padding. While the camera is not settled, it retargets the position last
     * saved to preferences by onCameraChange so the view takes the new padding into account;
     * exceptions are logged and ignored.
     */
    public void setBottomPadding(int padding) {
        try {
            if (map != null) {
                map.setPadding(0, 0, 0, padding);
                if (cameraController != null && !cameraController.isSettled()) {
                    LatLng position = AppPreferences.getMapPosition(activity);
                    cameraController.setTarget(position);
                    cameraController.apply(map);
                }
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }
    }

    /**
     * Needs setupClusterManager to have run, as clusterRenderer is used without a check.
     */
    public void setMinClusterSize(int minClusterSize) {
        clusterRenderer.setMinClusterSize(minClusterSize);
    }

    public void setMapType(int mapType) {
        if ((map != null) && (map.getMapType() != mapType)) {
            map.setMapType(mapType);
        }
    }

    public void moveCameraTo(LatLng latLng) {
        if (map != null) {
            cameraController.setTarget(latLng);
            cameraController.apply(map);
        }
    }

    /**
     * forceZoom applies the given zoom. Otherwise the camera only ever zooms in: current 12 with
     * requested 15 goes to 15, while current 17 with requested 15 stays at 17 and only the target
     * moves.
     */
    public void moveCameraWithZoom(LatLng latLng, float zoom, boolean forceZoom) {
        if (map == null) {
            return;
        }
        if (forceZoom) {
            cameraController.setTargetAndZoom(latLng, zoom);
            cameraController.apply(map);
        } else {
            float currentZoom = getCurrentZoom();
            if (currentZoom < zoom) {
                cameraController.setTargetAndZoom(latLng, zoom);
            } else {
                cameraController.setTarget(latLng);
            }
            cameraController.apply(map);
        }
    }

    /**
     * Replaces the previous address items. Each old one is removed from the cluster manager and
     * both collections are cleared. Every new item is then copied into a MapItem, indexed in
     * remoteItems, added back and reclustered. An empty collection just removes the old ones.
     */
    public void setRemoteItems(Collection<AddressItem> items) {
        for (MapItem mapItem : localItems) {
            clusterManager.removeItem(mapItem);
        }
        localItems.clear();
        remoteItems.clear();
        for (AddressItem item : items) {
            MapItem mapItem = copyToMapItem(item);
            remoteItems.put(item.getId(), mapItem);
            localItems.add(mapItem);
        }
        clusterManager.addItems(localItems);
        clusterManager.cluster();
    }

    /**
     * Reconciles the cluster manager with the given list. Items handled in place by
     * updateMatchingItem are skipped. Others are added, or replaced by a fresh copy when the
     * stored getT is older. Ids missing from the list are removed. Example: itemsById {1, 2} and a
     * list with a newer 2 and a new 3 replaces 2, adds 3, removes 1 and reclusters once.
     */
    public synchronized void updateItems(List<OperationItem> currentObjects) {
        boolean changed = false;
        Set<Long> objectIds = new HashSet<>();
        for (OperationItem item : currentObjects) {
            if (updateMatchingItem(item)) {
                MapItem mapItem = itemsById.get(item.getId());
                if (mapItem != null) {
                    if (mapItem.getT() < item.getT()) {
                        clusterManager.removeItem(mapItem);
                    }
                }
                if (mapItem == null || mapItem.getT() < item.getT()) {
                    mapItem = copyToMapItem(item);
                    // A replacement copy of the selected item becomes the new selectedItem, so
                    // selection state keeps pointing at what the cluster manager holds.
                    if (selectedItem != null) {
                        if (mapItem.getId() == selectedItem.getId()) {
                            selectedItem = mapItem;
                        }
                    }
                    clusterManager.addItem(mapItem);
                    itemsById.put(item.getId(), mapItem);
                    changed = true;
                }
            }
            // Every listed id is recorded, including ones updated in place, so the removal pass
            // below keeps them.
            objectIds.add(item.getId());
        }

        // Ids are collected first and removed afterwards, because removing from itemsById while
        // iterating its keySet would throw ConcurrentModificationException.
        Set<Long> itemsToRemove = new HashSet<>();
        for (Long id : itemsById.keySet()) {
            if (!objectIds.contains(id)) {
                MapItem mapItem = itemsById.get(id);
                clusterManager.removeItem(mapItem);
                itemsToRemove.add(id);
                changed = true;
            }
        }
        for (Long id : itemsToRemove) {
            itemsById.remove(id);
        }
        if (changed) {
            clusterManager.cluster();
        }
    }

    /**
     * Clears the selection and any old target, then drops a default-icon marker at latLng; a null
     * latLng or missing map just clears.
     */
    public void showTargetMarker(LatLng latLng) {
        clearSelection();
        removeTargetMarker(false);
        if ((map != null) && (latLng != null)) {
            MarkerOptions options = new MarkerOptions().position(latLng).draggable(false);
            targetMarker = map.addMarker(options);
        }
        // clearSelection only resets selectedItem when map is set, so this also clears it when map
        // is null.
        selectedItem = null;
    }

    /**
     * NONE does nothing. FOLLOW moves only when there is no target marker, selected item or
     * selected object, taking bearing from the location, keeping a positive tilt and keeping the
     * current zoom. FOLLOW_ONCE sets just the target. apply runs afterwards in both modes.
     */
    public void followLocation(Location location) {
        if ((location != null) && (map != null)) {
            if (trackingMode == MainActivity.LocationFollowMode.NONE) {
                return;
            }
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (trackingMode == MainActivity.LocationFollowMode.FOLLOW) {
                if (targetMarker == null && selectedItem == null && selectedObject == null) {
                    cameraController.setBearing(location.getBearing());
                    if (map.getCameraPosition().tilt > 0) {
                        cameraController.setTilt(map.getCameraPosition().tilt);
                    }
                    cameraController.setTarget(latLng);
                    cameraController.setZoom(getCurrentZoom());
                }
            } else if (trackingMode == MainActivity.LocationFollowMode.FOLLOW_ONCE) {
                cameraController.setTarget(latLng);
            }
            cameraController.apply(map);
        }
    }

    /**
     * Moves to the location whatever the selection state; bearing and tilt are kept only in FOLLOW
     * mode. Zoom never drops below the preference default: default 15 with current 12 gives 15,
     * and current 17 stays 17.
     */
    public void updateCameraFromLocation(Location location) {
        if ((location != null) && (map != null)) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            if (trackingMode == MainActivity.LocationFollowMode.FOLLOW) {
                if (map.getCameraPosition().tilt > 0) {
                    cameraController.setTilt(map.getCameraPosition().tilt);
                }
                cameraController.setBearing(location.getBearing());
            }
            cameraController.setTarget(latLng);
            float currentZoom = getCurrentZoom();
            float defaultZoom = AppPreferences.getMapZoomLevelForObjects(activity);
            if (currentZoom <= defaultZoom) {
                cameraController.setZoom(defaultZoom);
            } else {
                cameraController.setZoom(currentZoom);
            }
            cameraController.apply(map);
        }
    }

    public synchronized void reportSelectedItem() {
        if (selectedItem != null) {
            host.selectItem(selectedItem);
        }
    }

    /**
     * Acts only on the selected item and only when the incoming getT is newer. Unlike
     * updateMatchingItem, it also recenters the camera, sets cameraUpdatePending and reports the
     * item to the host.
     */
    public synchronized void updateSelectedItem(OperationItem item) {
        if ((selectedItem != null) && selectedItem.getId() == item.getId()) {
            if (selectedItem.getT() < item.getT()) {
                selectedItem.setT(item.getT());
                selectedItem.setL(item.getL());
                if (selectedMarker != null) {
                    selectedMarker.setPosition(new LatLng(item.getL().getY(), item.getL().getX()));
                }
                cameraUpdatePending = true;
                moveCameraTo(new LatLng(item.getL().getY(), item.getL().getX()));
                host.selectItem(selectedItem);
            }
        }
    }

    public void zoomInCamera() {
        if (map == null) {
            return;
        }
        CameraUpdate cam = CameraUpdateFactory.zoomIn();
        cameraController.setUpdate(cam);
        cameraController.apply(map);
    }

    /**
     * Stops at the map's minimum zoom level so no zoom-out update is applied there.
     */
    public void zoomOutCamera() {
        if ((map == null) || getCurrentZoom() <= map.getMinZoomLevel()) {
            return;
        }
        CameraUpdate cam = CameraUpdateFactory.zoomOut();
        cameraController.setUpdate(cam);
        cameraController.apply(map);
    }

    /**
     * Empties the cluster manager, including address items, and itemsById; localItems and
     * remoteItems are left as they are.
     */
    public void clearItems() {
        clusterManager.clearItems();
        clusterManager.cluster();
        itemsById.clear();
    }

    /**
     * Removes the address items and the selection; any exception is printed and the remaining
     * steps are skipped.
     */
    public void resetItems() {
        try {
            for (MapItem mapItem : localItems) {
                clusterManager.removeItem(mapItem);
            }
            remoteItems.clear();
            localItems.clear();
            clusterManager.cluster();
            clearSelection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
     
    /**
     * Restores the selected item's normal look. If its marker is found, it is shown again with the
     * type icon; otherwise a copy is put back into the cluster manager. The pending flag is always
     * cleared and selectedMarker removed, even when map is null.
     */
    public void clearSelection() {
        if ((selectedItem != null) && (map != null)) {
            // unselect selected object
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(
                    MarkerIcons.getIconResource(selectedItem.objectType()));
            Marker marker = findMarker(selectedItem);
            if (marker != null) {
                marker.setVisible(true);
                marker.setIcon(icon);
            } else {
                MapItem mapItem = copyToMapItem(selectedItem);
                clusterManager.addItem(mapItem);
                itemsById.put(mapItem.getId(), mapItem);
                clusterManager.cluster();
            }

            selectedItem = null;
            selectedObject = null;
        }
        cameraUpdatePending = false;
        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
        }
    }

    /**
     * My-location is enabled when either the coarse or the fine location permission is granted,
     * and disabled only when both are missing.
     */
    public void updateMyLocationEnabled() {
        if (map == null) {
            return;
        }
        boolean enabled;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            enabled = false;
        } else {
            enabled = true;
        }
        map.setMyLocationEnabled(enabled);
    }

    /**
     * Returns 0 before the map or its camera position exists; callers comparing zooms then treat
     * the map as fully zoomed out.
     */
    public float getCurrentZoom() {
        if ((map == null) || (map.getCameraPosition() == null)) {
            return 0;
        }
        return map.getCameraPosition().zoom;
    }

    /**
     * Measures the metres covered by xdpi pixels, about one inch, across the screen centre, using
     * the display size rather than the map view. Example: width 1080 and xdpi 400 give points at x
     * 340 and 740 on the middle row. Returns 0 without a projection or when getResources throws
     * because the fragment is detached.
     */
    public float getScaleMeters() {
        Projection projection = getProjection();
        if (projection == null) {
            return 0;
        }
        Location loc1 = new Location("Scalebar 1");
        Location loc2 = new Location("Scalebar 2");

        try {
            getResources();
        } catch (IllegalStateException ex) {
            return 0;
        }
        float pixels = getResources().getDisplayMetrics().xdpi;
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        //Find SCREEN location 1/2 distance from left side
        //of the MapView in the center of the screen (height):
        Point p1 = new Point((int) ((width / 2) - (pixels / 2)), height / 2);
        Point p2 = new Point((int) ((width / 2) + (pixels / 2)), height / 2);

        //convert SCREEN points to COORDINATES
        LatLng x1 = projection.fromScreenLocation(p1);
        LatLng x2 = projection.fromScreenLocation(p2);

        //find the distance between the two COORDINATES
        loc1.setLatitude(x1.latitude);
        loc1.setLongitude(x1.longitude);
        loc2.setLatitude(x2.latitude);
        loc2.setLongitude(x2.longitude);
        return loc1.distanceTo(loc2);
    }

    /**
     * Keeps the activity for contexts and preferences; the host is set only if the activity
     * implements MapController.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        if (activity instanceof MapController) {
            host = (MapController)activity;
        }
    }

    /**
     * While tracking the location, it clears the pending flag and keeps the camera on the device;
     * otherwise a selected item with a location may be followed. The settled flag is then cleared,
     * the zoom and target are saved to preferences, and the host's selection is cleared on every
     * change.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if ((trackingMode == MainActivity.LocationFollowMode.FOLLOW_ONCE)
                || (trackingMode == MainActivity.LocationFollowMode.FOLLOW)) {
            cameraUpdatePending = false;
            adjustCameraToLocation(cameraPosition, cameraController.isSettled());
        } else if ((selectedItem != null) && (selectedItem.getL() != null)) {
            followSelectedItem(cameraPosition, cameraController.isSettled());
        }
        cameraController.clearSettled();

        AppPreferences.setMapZoomLevel(activity, cameraPosition.zoom);
        AppPreferences.setMapPosition(activity, cameraPosition.target);

        // Plain markers are discarded only when the integer zoom falls. Example: 15.7 to 14.2
        // removes them, while 15.7 to 15.1 keeps them; the first change after lastZoom -1 never
        // removes.
        int zoomLevel = (int)cameraPosition.zoom;
        int lastZoomLevel = (int)lastZoom;
        if ((lastZoomLevel - zoomLevel) > 0) {
            for (Marker marker : markerItems.keySet()) {
                marker.remove();
            }
            markerItems.clear();
        }
        lastZoom = cameraPosition.zoom;
        host.clearSelection();
    }

    /**
     * Clusters larger than 100 items are left to default handling. Smaller ones have each item
     * taken out of the cluster manager and itemsById and drawn as a plain marker tracked in
     * markerItems, after which the click is consumed.
     */
    @Override
    public boolean onClusterClick(Cluster<MapItem> cluster) {
        if (cluster.getSize() > 100) {
            return false;
        }
        for (MapItem item : cluster.getItems()) {
            clusterManager.removeItem(item);
            itemsById.remove(item.getId());
            MarkerOptions markerOptions = createMarkerOptions(item, false);
            Marker marker = map.addMarker(markerOptions);
            markerItems.put(marker, item);
        }
        cluster.getItems().clear();
        clusterManager.cluster();
        return true;
    }

    /**
     * Uses the activity stored in onAttach, which runs before onCreate.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MapsInitializer.initialize(activity);
    }

    /**
     * Detaches the shared cached view from its previous parent, then inflates a new layout. On
     * InflateException cachedView keeps its old value, and that is returned. The instance is
     * retained across configuration changes, the map is requested asynchronously so onMapReady
     * runs later, and cameraController is created only once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = cachedView;
        if (view != null) {
            ViewGroup group = (ViewGroup)view.getParent();
            if (group != null)
            {
                group.removeView(cachedView);
            }
        }

        try {
            cachedView = inflater.inflate(R.layout.fragment_main, container, false);
        } catch (InflateException e) {
            String errorMsg = "Exception while inflating map fragment: " + String.format(
                Locale.getDefault(), "%s\r\n\r\nMessage:\r\n\r\n%s\r\n\r\nStack Trace:\r\n\r\n%s",
                new Date(), e.getMessage(), e.getStackTrace()
            );
        }

        setRetainInstance(true);
        getMapFragment().getMapAsync(this);

        if (cameraController == null) {
            cameraController = new CameraState(new CameraHost() {
            });
        }
        return cachedView;
    }

    /**
     * Stores the map and turns off the built-in zoom controls, toolbar and my-location button. It
     * sets bottom padding from host.getMapZoom() and the map type from preferences, then builds
     * clustering. Map taps are forwarded to host.moveCamera. The host is told the map is loaded
     * before the style is applied.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setMapToolbarEnabled(false);
        map.setOnCameraChangeListener(this);
        updateMyLocationEnabled();
        settings.setMyLocationButtonEnabled(false);
        map.setPadding(0, 0, 0, host.getMapZoom());
        map.setMapType(AppPreferences.getMapType(activity));
        setupClusterManager(googleMap);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                host.moveCamera(latLng);
            }
        });
        host.onMapLoaded();
        applyMapStyle();
    }

    /**
     * The cluster manager gets the click first. Next comes the selected marker with a selected
     * object, and then plain markers whose item is in localItems or has an id of zero or more.
     * Each of these goes to host.setItemVisible with false and removes the target marker; anything
     * else is not consumed.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (clusterManager.onMarkerClick(marker)) {
            return true;
        }

        if ((selectedMarker != null) && selectedMarker.getId().equals(marker.getId())
                && (selectedObject != null)){
            ActivityLogger.logInfo("onMarkerClick1");
            host.setItemVisible(selectedObject, false);
            removeTargetMarker(true);
            return true;
        }

        MapItem mapItem = markerItems.get(marker);
        if ((mapItem != null) && ((localItems.contains(mapItem) == true) || (mapItem.getId() >= 0))) {
            ActivityLogger.logInfo("onMarkerClick2");
            host.setItemVisible(mapItem, false);
            removeTargetMarker(true);
            return true;
        }

        return false;
    }

    /**
     * Reapplies the style on resume so a day or night change while paused takes effect.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            applyMapStyle();
        }
    }

    public OperationItem getSelectedObject() {
        return selectedObject;
    }

    public Projection getProjection() {
        if (map == null) {
            return null;
        }
        return map.getProjection();
    }

    public Marker getTargetMarker() {
        return targetMarker;
    }

    /**
     * Returns the field itself, so callers see later changes made by setRemoteItems and
     * resetItems.
     */
    public Set<MapItem> getLocalItems() {
        return localItems;
    }

    /**
     * selectedItem is a MapItem, returned here as an OperationItem.
     */
    public OperationItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * The local selectedMarker hides the field of the same name. A plain marker with a matching id
     * is removed from the map and markerItems; otherwise the item stored under that id in
     * itemsById is taken out of the cluster manager, which then reclusters.
     */
    public void removeItem(OperationItem item) {
        Marker selectedMarker = null;
        for (Map.Entry<Marker, MapItem> pair : markerItems.entrySet()) {
            MapItem mapItem = pair.getValue();
            Marker marker = pair.getKey();
            if (mapItem.getId() == item.getId()) {
                selectedMarker = marker;
                break;
            }
        }

        if (selectedMarker != null) {
            selectedMarker.remove();
            markerItems.remove(selectedMarker);
        } else {
            MapItem mapItem = itemsById.get(item.getId());
            clusterManager.removeItem(mapItem);
            clusterManager.cluster();
        }
    }

    /**
     * Removes the target marker from the map if one exists.
     */
    public void removeTargetMarker(boolean unselectObject) {
        if (targetMarker != null) {
            targetMarker.remove();
            targetMarker = null;
        }
    }
}
