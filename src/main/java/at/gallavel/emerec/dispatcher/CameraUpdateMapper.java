/*
 * Zip combiner that turns a ready map and one location fix into that map paired with a camera
 * update centering on the fix at a fixed zoom of 14. CameraMoveAction then applies the pair. It
 * keeps no state, so one INSTANCE is shared.
 */
package at.gallavel.emerec.dispatcher;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import kotlin.Pair;
import kotlin.TuplesKt;

import rx.functions.Func2;

final class CameraUpdateMapper implements Func2<GoogleMap, Location, Pair<? extends GoogleMap, CameraUpdate>> {
  public static final CameraUpdateMapper INSTANCE = new CameraUpdateMapper();

  public final Pair<GoogleMap, CameraUpdate> call(GoogleMap map, Location l) {
    double lat = l.getLatitude();
    double lng = l.getLongitude();
    LatLng latLng = new LatLng(lat, lng);
    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 14.0F);
    return TuplesKt.to(map, update);
  }
}
