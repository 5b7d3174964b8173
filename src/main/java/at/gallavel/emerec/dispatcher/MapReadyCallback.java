/*
 * Adapts a Kotlin Function1 to the Maps OnMapReadyCallback interface. When the map becomes ready,
 * it passes the GoogleMap to that function and ignores the function's return value.
 */
package at.gallavel.emerec.dispatcher;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import kotlin.jvm.functions.Function1;

final class MapReadyCallback implements OnMapReadyCallback {

    private final Function1 callback;

    public final void onMapReady(GoogleMap map) {
        this.callback.invoke(map);
    }

    MapReadyCallback(Function1 callback) {
        this.callback = callback;
    }
}
