/*
 * Describes a rectangular map area by its north-east and south-west corner locations. Both corners
 * are null until set.
 */
package at.gallavel.emerec.mobile.model;

public class GeoBounds {
    private GeoLocation northEastGeoLoc;
    private GeoLocation southWestGeoLoc;

    public GeoLocation getNorthEastGeoLoc() { return northEastGeoLoc; }
    public GeoLocation getSouthWestGeoLoc() { return southWestGeoLoc; }

    public void setNorthEastGeoLoc(GeoLocation value) { this.northEastGeoLoc = value; }
    public void setSouthWestGeoLoc(GeoLocation value) { this.southWestGeoLoc = value; }

}
