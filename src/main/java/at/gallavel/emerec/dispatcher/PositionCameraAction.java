/*
 * Sets the camera straight to a stored MapPosition's coordinates and zoom, without animation. The
 * activity uses it for a position passed in its start intent.
 */
package at.gallavel.emerec.dispatcher;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import rx.functions.Action1;

final class PositionCameraAction<T> implements Action1<GoogleMap> {
  public final void call(GoogleMap map) {
    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(position.getLatitude(), position.getLongitude()), position.getZoom());
    map.moveCamera(update);
  }

  PositionCameraAction(MapPosition position) {
    this.position = position;
  }

  private final MapPosition position;
}
