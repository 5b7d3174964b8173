/*
 * Map click listener that animates the camera of the map it was built with so the tapped point
 * becomes the center, keeping the current zoom.
 */
package at.gallavel.emerec.dispatcher;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

final class MapClickCenterer implements GoogleMap.OnMapClickListener {
  public final void onMapClick(LatLng point) {
    CameraUpdate update = CameraUpdateFactory.newLatLng(point);
    map.animateCamera(update);
  }

  MapClickCenterer(GoogleMap map) {
    this.map = map;
  }

  private final GoogleMap map;
}
