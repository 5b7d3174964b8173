/*
 * Applies a paired camera update to its map, animated or instant according to the flag fixed at
 * construction. The activity runs it on the zipped map-and-location result: animated for the
 * center button, instant for the initial move.
 */
package at.gallavel.emerec.dispatcher;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;

import kotlin.Pair;

import rx.functions.Action1;

final class CameraMoveAction<T> implements Action1<Pair<? extends GoogleMap, CameraUpdate>> {
  public final void call(Pair<? extends GoogleMap, CameraUpdate> pair) {
    GoogleMap map = (GoogleMap) pair.component1();
    CameraUpdate update = (CameraUpdate) pair.component2();
    if (animate) {
      map.animateCamera(update);
    } else {
      map.moveCamera(update);
    }

  }

  CameraMoveAction(boolean animate) {
    this.animate = animate;
  }

  private final boolean animate;
}
