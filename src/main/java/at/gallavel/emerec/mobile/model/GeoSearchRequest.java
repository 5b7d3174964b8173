/*
 * Immutable search request carrying coordinates, search terms and a device id.
 */
package at.gallavel.emerec.mobile.model;

public class GeoSearchRequest {

    private final String deviceId;

    private final Double lat;

    private final Double lng;

    private final String searchTerms;

    /**
     * Argument order is lat, lng, searchTerms, deviceId; the getters unbox the coordinates, so
     * passing null makes getLat or getLng throw NullPointerException.
     */
    public GeoSearchRequest(Double lat, Double lng, String searchTerms, String deviceId) {
        this.lat = lat;
        this.lng = lng;
        this.searchTerms = searchTerms;
        this.deviceId = deviceId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public double getLat() {
        return this.lat.doubleValue();
    }

    public double getLng() {
        return this.lng.doubleValue();
    }

    public String getSearchTerms() {
        return this.searchTerms;
    }
}
