/*
 * Stateless map listener whose empty handler gives long presses no effect once it is registered.
 */
package at.gallavel.emerec.feed.detail

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

// Suppress long click
internal object MapLongClickIgnorer : GoogleMap.OnMapLongClickListener {
    override fun onMapLongClick(latLng: LatLng) {
    }
}
