/*
 * Single-method callback that receives a Location through onLocation.
 */
package at.gallavel.emerec.mobile;

import android.location.Location;

public interface LocationListener {
    void onLocation(Location location);
}
