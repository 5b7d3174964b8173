/*
 * Animates the map camera to a place picked in autocomplete. A place with a viewport is fitted to
 * those bounds with padding. A place without one is centered on its coordinates at the current
 * zoom, held between 14 and 18.
 */
package at.gallavel.emerec.dispatcher;

import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;

import rx.functions.Action1;

final class PlaceCameraAction<T> implements Action1<GoogleMap> {
  public final void call(GoogleMap map) {
    CameraUpdate boundsUpdate = null;
    LatLngBounds viewport = this.place.getViewport();
    if (viewport != null) {
      Resources resources = this.activity.getResources();
      android.util.DisplayMetrics displayMetrics = resources.getDisplayMetrics();
      // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px of padding.
      int padding = (int) (16.0F * displayMetrics.density);
      boundsUpdate = CameraUpdateFactory.newLatLngBounds(viewport, padding);
    }

    CameraUpdate update;
    float zoom;
    if (boundsUpdate == null) {
      zoom = map.getCameraPosition().zoom;
      float minZoom = 14.0F;
      float maxZoom = 18.0F;
      // Clamps the current zoom: 10 becomes 14, 20 becomes 18, and 16 stays 16.
      update = CameraUpdateFactory.newLatLngZoom(this.place.getLatLng(), Math.min(Math.max(minZoom, zoom), maxZoom));
    } else {
      update = boundsUpdate;
    }

    map.animateCamera(update);
  }

  PlaceCameraAction(Place place, MapAddressSelectionActivity activity, Intent data) {
    this.place = place;
    this.activity = activity;
  }

  private final Place place;
  private final MapAddressSelectionActivity activity;
}
