// Stand-in for the Google Places SDK (com.google.android.libraries.places).
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A place as the autocomplete screen hands it back. */
public final class Place implements Parcelable {
    private String name;
    private String address;
    private LatLng latLng;
    private LatLngBounds viewport;

    /**
     * This enum has only four fields, where the SDK's has many more.
     */
    public enum Field {
        ADDRESS, LAT_LNG, NAME, TYPES
    }

    private Place() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public LatLngBounds getViewport() {
        return viewport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeParcelable(latLng, flags);
        dest.writeParcelable(viewport, flags);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            Place place = new Place();
            place.name = in.readString();
            place.address = in.readString();
            place.latLng = in.readParcelable(LatLng.class.getClassLoader());
            place.viewport = in.readParcelable(LatLngBounds.class.getClassLoader());
            return place;
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public static final class Builder {
        private final Place place = new Place();

        public Builder setName(String name) {
            place.name = name;
            return this;
        }

        public Builder setAddress(String address) {
            place.address = address;
            return this;
        }

        public Builder setLatLng(LatLng latLng) {
            place.latLng = latLng;
            return this;
        }

        public Builder setViewport(LatLngBounds viewport) {
            place.viewport = viewport;
            return this;
        }

        /**
         * Every build returns the builder's one instance, so later setter calls change a place
         * already built, unlike the SDK's builder.
         */
        public Place build() {
            return place;
        }
    }
}
