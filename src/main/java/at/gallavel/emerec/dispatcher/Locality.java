/*
 * Defines a closed family of immutable location values that can be passed through Android Parcels:
 * an unknown-location singleton, a named object with an id, title and address, and a full postal
 * address with coordinates. Each subclass writes its fields to a Parcel in a fixed order, and its
 * static CREATOR reads them back in that same order to rebuild an equal value. Unknown instead
 * writes one marker and is restored as the shared instance. NamedObject and Address compare and
 * hash by all of their fields, so they work as map keys and in sets.
 */
package at.gallavel.emerec.dispatcher;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public abstract class Locality implements Parcelable {

    /**
     * Being private, this constructor can only be called from code inside Locality, so the nested
     * classes declared here are the only possible subclasses and code that switches over them can
     * rely on that closed set.
     */
    private Locality() {
    }

    /**
     * Carries no state. The private constructor means UNKNOWN is the only instance created here,
     * and since equals is not overridden, comparison is by reference, which holds after a Parcel
     * round trip because the creator hands back this same instance.
     */
    public static final class Unknown extends Locality {
        public static final Unknown UNKNOWN = new Unknown();
        /**
         * The Android Parcelable mechanism looks up a public static field named CREATOR on the
         * class to rebuild instances, so this field must keep that name.
         */
        public static final Parcelable.Creator<Unknown> CREATOR = new UnknownCreator();

        private Unknown() {
        }

        @Override
        public int describeContents() {
            // Zero means no file descriptors are written into the Parcel; the same holds for the
            // other describeContents methods here.
            return 0;
        }

        public void writeToParcel(Parcel parcel, int flags) {
            // Only a marker is written; reading it back yields the shared instance.
            parcel.writeInt(1);
        }

        public static final class UnknownCreator implements Parcelable.Creator<Unknown> {

            final public Unknown createFromParcel(Parcel in) {
                // A nonzero marker yields the shared UNKNOWN rather than a new object; a zero
                // marker yields null, though writeToParcel above always writes 1.
                return in.readInt() != 0 ? UNKNOWN : null;
            }

            final public Unknown[] newArray(int size) {
                // Called by Parcel when it needs a typed array to fill with unparcelled values.
                return new Unknown[size];
            }
        }
    }

    /**
     * Immutable; title and address may be null, since Parcel.writeString accepts null and
     * readString returns it, so a null survives the round trip unchanged.
     */
    public static final class NamedObject extends Locality {
        public static final Parcelable.Creator<NamedObject> CREATOR = new NamedObjectCreator();
        private final long id;
        private final String title;
        private final String address;

        public NamedObject(long id, String title, String address) {
            super();
            this.id = id;
            this.title = title;
            this.address = address;
        }

        public final String getAddress() {
            return this.address;
        }

        public final long getId() {
            return this.id;
        }

        public final String getTitle() {
            return this.title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            // The same reference is equal at once. Otherwise all three fields must match, and
            // Objects.equals treats a null title or address as equal only to null.
            if (this != o) {
                if (!(o instanceof NamedObject)) {
                    return false;
                }
                NamedObject other = (NamedObject) o;
                if (this.id != other.id) {
                    return false;
                }
                if (!Objects.equals(this.title, other.title)) {
                    return false;
                }
                if (!Objects.equals(this.address, other.address)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Combines id, title and address with the usual multiply-by-31 scheme, using 0 for a
            // null string so that the result matches equals. For example, id 1 with null title and
            // address gives (1 * 31 + 0) * 31 + 0 = 961.
            int result = Long.hashCode(this.id);
            int titleHash = this.title != null ? this.title.hashCode() : 0;
            String string2 = this.address;
            int n = 0;
            if (string2 != null) {
                n = string2.hashCode();
            }
            return (result * 31 + titleHash) * 31 + n;
        }

        public String toString() {
            return "NamedObject(id=" + this.id + ", title=" + this.title + ", address=" + this.address + ")";
        }

        /**
         * The field order here (long, then two strings) must stay in step with the reads in
         * createFromParcel. Reordering either side would silently swap title and address or
         * misread the id.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeLong(this.id);
            parcel.writeString(this.title);
            parcel.writeString(this.address);
        }

        public static final class NamedObjectCreator implements Parcelable.Creator<NamedObject> {

            final public NamedObject createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the three reads happen in the order
                // they were written: id, then title, then address.
                return new NamedObject(in.readLong(), in.readString(), in.readString());
            }

            final public NamedObject[] newArray(int size) {
                return new NamedObject[size];
            }
        }

    }

    /**
     * Immutable postal address holding a display name, coordinates and twelve optional text parts;
     * any of the strings may be null and survives parcelling as null.
     */
    public static final class Address extends Locality {
        public static final Parcelable.Creator<Address> CREATOR = new AddressCreator();
        private final String name;
        private final double latitude;
        private final double longitude;
        private final String countryCode;
        private final String country;
        private final String postalCode;
        private final String adminArea;
        private final String subAdminArea;
        private final String locality;
        private final String subLocality;
        private final String thoroughfare;
        private final String subThoroughfare;
        private final String line1;
        private final String line2;

        /**
         * Takes latitude before longitude. Passing them in (longitude, latitude) order compiles but
         * swaps the coordinates.
         */
        public Address(String name, double latitude, double longitude, String countryCode, String country, String postalCode, String adminArea, String subAdminArea, String locality, String subLocality, String thoroughfare, String subThoroughfare, String line1, String line2) {
            super();
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.countryCode = countryCode;
            this.country = country;
            this.postalCode = postalCode;
            this.adminArea = adminArea;
            this.subAdminArea = subAdminArea;
            this.locality = locality;
            this.subLocality = subLocality;
            this.thoroughfare = thoroughfare;
            this.subThoroughfare = subThoroughfare;
            this.line1 = line1;
            this.line2 = line2;
        }

        public final String getAdminArea() {
            return this.adminArea;
        }

        public final String getCountry() {
            return this.country;
        }

        public final String getCountryCode() {
            return this.countryCode;
        }

        public final String getLine1() {
            return this.line1;
        }

        public final String getLine2() {
            return this.line2;
        }

        public final String getLocality() {
            return this.locality;
        }

        public final String getName() {
            return this.name;
        }

        public final String getPostalCode() {
            return this.postalCode;
        }

        public final String getSubAdminArea() {
            return this.subAdminArea;
        }

        public final String getSubLocality() {
            return this.subLocality;
        }

        public final String getSubThoroughfare() {
            return this.subThoroughfare;
        }

        public final String getThoroughfare() {
            return this.thoroughfare;
        }

        public final double getLongitude() {
            return this.longitude;
        }

        public final double getLatitude() {
            return this.latitude;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this != o) {
                if (!(o instanceof Address)) {
                    return false;
                }
                Address other = (Address) o;
                if (!Objects.equals(this.name, other.name)) {
                    return false;
                }
                // Double.compare, unlike ==, treats two NaN values as equal and tells 0.0 from
                // -0.0, which keeps equals consistent with Double.hashCode used below.
                if (Double.compare(this.latitude, other.latitude) != 0) {
                    return false;
                }
                if (Double.compare(this.longitude, other.longitude) != 0) {
                    return false;
                }
                if (!Objects.equals(this.countryCode, other.countryCode)) {
                    return false;
                }
                if (!Objects.equals(this.country, other.country)) {
                    return false;
                }
                if (!Objects.equals(this.postalCode, other.postalCode)) {
                    return false;
                }
                if (!Objects.equals(this.adminArea, other.adminArea)) {
                    return false;
                }
                if (!Objects.equals(this.subAdminArea, other.subAdminArea)) {
                    return false;
                }
                if (!Objects.equals(this.locality, other.locality)) {
                    return false;
                }
                if (!Objects.equals(this.subLocality, other.subLocality)) {
                    return false;
                }
                if (!Objects.equals(this.thoroughfare, other.thoroughfare)) {
                    return false;
                }
                if (!Objects.equals(this.subThoroughfare, other.subThoroughfare)) {
                    return false;
                }
                if (!Objects.equals(this.line1, other.line1)) {
                    return false;
                }
                if (!Objects.equals(this.line2, other.line2)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Builds the hash over all fourteen fields in declaration order, multiplying the
            // running value by 31 before each next field is added, with 0 standing for any null
            // string.
            String string2 = this.name;
            int result = (string2 != null ? string2.hashCode() : 0) * 31;
            int fieldHash = Double.hashCode(this.latitude);
            int longitudeHash = Double.hashCode(this.longitude);
            // At this point the running value covers name, latitude and longitude and has already
            // been multiplied by 31, ready for countryCode to be added.
            result = (((result + fieldHash) * 31 + longitudeHash) * 31);
            string2 = this.countryCode;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.country;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.postalCode;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.adminArea;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.subAdminArea;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.locality;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.subLocality;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.thoroughfare;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.subThoroughfare;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.line1;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            result = (result + fieldHash) * 31;
            string2 = this.line2;
            if (string2 != null) {
                fieldHash = string2.hashCode();
            } else {
                fieldHash = 0;
            }
            // The last field, line2, is added without a further multiply by 31, closing the same
            // polynomial that the earlier steps build.
            return result + fieldHash;
        }

        public String toString() {
            // The coordinates are labelled y for latitude and x for longitude in this text.
            return "Address(name=" + this.name + ", y=" + this.latitude + ", x=" + this.longitude + ", countryCode=" + this.countryCode + ", country=" + this.country + ", postalCode=" + this.postalCode + ", adminArea=" + this.adminArea + ", subAdminArea=" + this.subAdminArea + ", locality=" + this.locality + ", subLocality=" + this.subLocality + ", thoroughfare=" + this.thoroughfare + ", subThoroughfare=" + this.subThoroughfare + ", line1=" + this.line1 + ", line2=" + this.line2 + ")";
        }

        /**
         * Writes name, latitude and longitude, then the eleven remaining strings, all in
         * constructor parameter order, because createFromParcel passes its reads straight into the
         * constructor.
         */
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.name);
            parcel.writeDouble(this.latitude);
            parcel.writeDouble(this.longitude);
            parcel.writeString(this.countryCode);
            parcel.writeString(this.country);
            parcel.writeString(this.postalCode);
            parcel.writeString(this.adminArea);
            parcel.writeString(this.subAdminArea);
            parcel.writeString(this.locality);
            parcel.writeString(this.subLocality);
            parcel.writeString(this.thoroughfare);
            parcel.writeString(this.subThoroughfare);
            parcel.writeString(this.line1);
            parcel.writeString(this.line2);
        }

        public static final class AddressCreator implements Parcelable.Creator<Address> {

            final public Address createFromParcel(Parcel in) {
                // The fourteen reads are evaluated left to right, matching the write order
                // exactly; a field added to the class must be added at the same position in
                // writeToParcel, here and in the constructor.
                return new Address(in.readString(), in.readDouble(), in.readDouble(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
            }

            final public Address[] newArray(int size) {
                return new Address[size];
            }
        }

    }

}
