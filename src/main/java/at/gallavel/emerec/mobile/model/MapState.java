/*
 * Stores a map view: the visible bounds, a centre location and a zoom level.
 */
package at.gallavel.emerec.mobile.model;

public class MapState {
    private GeoBounds geoArea;
    private GeoLocation geoLoc;
    /**
     * A primitive float, so it reads 0 until setZoomLevel is called.
     */
    private float zoomLevel;

    public GeoBounds getGeoArea() { return geoArea; }
    public GeoLocation getGeoLoc() { return geoLoc; }
    public float getZoomLevel() { return zoomLevel; }

    public void setGeoArea(GeoBounds value) { this.geoArea = value; }
    public void setGeoLoc(GeoLocation value) { this.geoLoc = value; }
    public void setZoomLevel(float value) { this.zoomLevel = value; }

}
