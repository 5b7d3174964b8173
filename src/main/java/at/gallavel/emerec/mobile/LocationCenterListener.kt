/*
 * Recenters the map fragment when the device location arrives, zooming to level 15; used as a
 * success listener for location lookups that may return no location.
 */
package at.gallavel.emerec.mobile

import android.location.Location
import at.gallavel.emerec.mobile.view.EmergencyMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener

internal class LocationCenterListener internal constructor(private val emergencyMapFragment: EmergencyMapFragment) :
    OnSuccessListener<Location> {

    override fun onSuccess(location: Location?) {
        // A null location leaves the camera unchanged.
        if (location != null) {
            val currentLocation = LatLng(
                location.latitude,
                location.longitude
            )
            emergencyMapFragment.moveCameraWithZoom(currentLocation, 15f, false)
        }
    }
}
