/*
 * Shared action that turns on the map's my-location layer; the activity runs it once location
 * permission is granted.
 */
package at.gallavel.emerec.dispatcher;

import com.google.android.gms.maps.GoogleMap;

import rx.functions.Action1;

final class MyLocationEnabler<T> implements Action1<GoogleMap> {
  public static final MyLocationEnabler INSTANCE = new MyLocationEnabler();

  public final void call(GoogleMap map) {
    map.setMyLocationEnabled(true);
  }
}
