/*
 * Contract for a map screen: read the zoom level, select, clear, show or hide OperationItem
 * entries, get the current location and move the camera.
 */
package at.gallavel.emerec.mobile;

import android.location.Location;

import at.gallavel.emerec.mobile.model2.OperationItem;

import com.google.android.gms.maps.model.LatLng;

public interface MapController {

    int getMapZoom();

    void selectItem(OperationItem item);

    void clearSelection();

    void setItemVisible(OperationItem item, boolean visible);

    Location getCurrentLocation();

    void moveToCurrentLocation();

    void moveCamera(LatLng position);

    void onMapLoaded();
}
