/*
 * Holds an immutable map view position made of latitude, longitude and zoom level, which can be
 * passed through Android Parcels and compared by value. writeToParcel and the CREATOR write and
 * read the three values in the same order, and equals and hashCode both cover all of them, so a
 * round trip yields an equal object.
 */
package at.gallavel.emerec.dispatcher;

import android.os.Parcel;
import android.os.Parcelable;

public final class MapPosition implements Parcelable {
    public static final Parcelable.Creator<MapPosition> CREATOR = new MapPositionCreator();
    private final double latitude;
    private final double longitude;
    private final float zoom;

    /**
     * Takes latitude first, then longitude; both are doubles, so swapped arguments still compile.
     */
    public MapPosition(double lat, double lon, float zoom) {
        this.latitude = lat;
        this.longitude = lon;
        this.zoom = zoom;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public final float getZoom() {
        return this.zoom;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof MapPosition)) {
                return false;
            }
            MapPosition other = (MapPosition) o;
            // Double.compare and Float.compare treat NaN as equal to itself and separate 0.0 from
            // -0.0, matching the bit-based hashes in hashCode.
            if (Double.compare(this.latitude, other.latitude) != 0) {
                return false;
            }
            if (Double.compare(this.longitude, other.longitude) != 0) {
                return false;
            }
            if (Float.compare(this.zoom, other.zoom) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(this.latitude);
        int n = Double.hashCode(this.longitude);
        // Float.floatToIntBits gives the same value as Float.hashCode, so the zoom term agrees
        // with the Float.compare check in equals.
        return (result * 31 + n) * 31 + Float.floatToIntBits(this.zoom);
    }

    public String toString() {
        return "MapPosition(lat=" + this.latitude + ", long=" + this.longitude + ", zoom=" + this.zoom + ")";
    }

    /**
     * The order double, double, float must match the reads in createFromParcel, which run left to
     * right as constructor arguments.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeFloat(this.zoom);
    }

    public static final class MapPositionCreator implements Parcelable.Creator<MapPosition> {

        final public MapPosition createFromParcel(Parcel in) {
            return new MapPosition(in.readDouble(), in.readDouble(), in.readFloat());
        }

        final public MapPosition[] newArray(int size) {
            return new MapPosition[size];
        }
    }

}
