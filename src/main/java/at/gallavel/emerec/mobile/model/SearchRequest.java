/*
 * Mutable search request holding search terms, a device id and a MapState geo context, each null
 * until its setter is called.
 */
package at.gallavel.emerec.mobile.model;

public class SearchRequest {

    private String deviceId;

    private MapState geoContext;

    private String searchTerms;

    public String getDeviceId() {
        return this.deviceId;
    }
    public MapState getGeoContext() {
        return this.geoContext;
    }
    public String getSearchTerms() {
        return this.searchTerms;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public void setGeoContext(MapState geoContext) {
        this.geoContext = geoContext;
    }
    public void setSearchTerms(String searchTerms) {
        this.searchTerms = searchTerms;
    }
}
