/*
 * Turns the map's camera activity into a stream of geocoding states. Each move start yields
 * Moving. Each idle, and the subscription itself, starts a reverse lookup of the camera target on
 * the IO scheduler; the lookup emits Started and then one outcome.
 */
package at.gallavel.emerec.dispatcher

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.google.android.gms.maps.GoogleMap
import rx.Emitter
import rx.Observable
import rx.schedulers.Schedulers
import java.io.IOException

/**
 * Geocodes the point under the map centre with Android's Geocoder: at once, and again whenever the
 * camera comes to rest. A camera move emits Moving; a missing geocoder ends the stream with an error.
 */
class MapAddressResolver(private val context: Context, private val map: GoogleMap) {

    /**
     * startWith(false) runs the first lookup at subscription; switchMap drops a lookup still
     * running when the camera moves again, so a stale address never follows Moving.
     */
    fun observeCameraMoves(): Observable<GeocodeResult> = Observable.create<Boolean>({ emitter ->
        map.setOnCameraMoveStartedListener { emitter.onNext(true) }
        map.setOnCameraIdleListener { emitter.onNext(false) }
        // The map keeps one listener of each kind, so a second concurrent subscription takes the
        // listeners over from the first.
        emitter.setCancellation {
            map.setOnCameraMoveStartedListener(null)
            map.setOnCameraIdleListener(null)
        }
    }, Emitter.BackpressureMode.LATEST).startWith(false).switchMap { moving ->
        if (moving) Observable.just(GeocodeResult.Moving)
        else geocode(map.cameraPosition.target.latitude, map.cameraPosition.target.longitude)
    }

    private fun geocode(latitude: Double, longitude: Double): Observable<GeocodeResult> = Observable.fromCallable<GeocodeResult> {
        if (!Geocoder.isPresent()) throw IllegalStateException("no geocoder")
        try {
            // Asks for at most one address; a null or empty result gives NotFound, and an
            // IOException gives Failure instead of ending the stream.
            val found = Geocoder(context).getFromLocation(latitude, longitude, 1)
            if (found.isNullOrEmpty()) GeocodeResult.NotFound else GeocodeResult.Found(found[0])
        } catch (e: IOException) {
            GeocodeResult.Failure
        }
    }.subscribeOn(Schedulers.io()).startWith(GeocodeResult.Started)

    sealed class GeocodeResult {
        object Started : GeocodeResult()
        object Moving : GeocodeResult()
        class Found(val address: Address) : GeocodeResult()
        object NotFound : GeocodeResult()
        object Failure : GeocodeResult()
    }
}
