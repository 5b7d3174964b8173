/*
 * Keeps one shared Location with provider "unknown" as a sentinel for having no usable fix. The
 * location search treats this instance, and any fix at 0.0, 0.0, as no location.
 */
package at.gallavel.emerec.dispatcher;

import android.location.Location;

public final class UnknownLocation {

    private static final Location UNKNOWN = new Location("unknown");

    public static final Location getUnknownLocation() {
        return UNKNOWN;
    }
}
