/*
 * Builds a map bounds box around a point from a distance, and exposes one shared instance through
 * INSTANCE.
 */
package at.gallavel.emerec.dispatcher;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

public final class BoundsCalculator {
    public static final at.gallavel.emerec.dispatcher.BoundsCalculator INSTANCE;

    private BoundsCalculator() {
    }

    /**
     * The radius is in meters, the unit SphericalUtil uses. The corners lie radius away at
     * headings 45 and 225, so each edge sits about 0.71 × radius from the target. For example,
     * 1000 m puts the edges about 707 m out, giving a box about 1414 m wide.
     */
    public final LatLngBounds computeBounds(LatLng target, double radius) {
        LatLng neCorner = SphericalUtil.computeOffset(target, radius, 45.0);
        LatLng swCorner = SphericalUtil.computeOffset(target, radius, 225.0);
        return new LatLngBounds(swCorner, neCorner);
    }

    static {
        at.gallavel.emerec.dispatcher.BoundsCalculator instance = new at.gallavel.emerec.dispatcher.BoundsCalculator();
        INSTANCE = instance;
    }
}
