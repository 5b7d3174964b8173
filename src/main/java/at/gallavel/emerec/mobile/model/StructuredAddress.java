/*
 * Immutable address with a name, two coordinates and nine address parts, from country code down to
 * sub-thoroughfare. All values are set once by the twelve-argument constructor and read through
 * getters; the class has no setters.
 */
package at.gallavel.emerec.mobile.model;

public class StructuredAddress {

    /** The name of the address */
    private final String name;

    private final double y;

    private final double x;

    private final String countryCode;
    private final String country;
    private final String postalCode;
    private final String adminArea;
    private final String subAdminArea;
    private final String locality;
    private final String subLocality;
    private final String thoroughfare;
    private final String subThoroughfare;


    /**
     * y comes before x, and the ten String parameters are adjacent, so swapping two of them still
     * compiles. The order after the coordinates is countryCode, country, postalCode, adminArea,
     * subAdminArea, locality, subLocality, thoroughfare, subThoroughfare.
     */
    public StructuredAddress(String name, double y, double x, String countryCode, String country, String postalCode,
                             String adminArea, String subAdminArea, String locality, String subLocality,
                             String thoroughfare, String subThoroughfare) {
        this.name = name;
        this.y = y;
        this.x = x;
        this.countryCode = countryCode;
        this.country = country;
        this.postalCode = postalCode;
        this.adminArea = adminArea;
        this.subAdminArea = subAdminArea;
        this.locality = locality;
        this.subLocality = subLocality;
        this.thoroughfare = thoroughfare;
        this.subThoroughfare = subThoroughfare;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getCountry() {
        return country;
    }
    public String getCountryCode() {
        return countryCode;
    }

    public String getLocality() {
        return locality;
    }

    public String getName() {
        return name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getSubAdminArea() {
        return subAdminArea;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public String getSubThoroughfare() {
        return subThoroughfare;
    }

    public String getThoroughfare() {
        return thoroughfare;
    }

    /**
     * Coordinates are primitive doubles, so they are never null.
     */
    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
