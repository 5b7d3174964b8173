/*
 * Mutable request wrapper pairing one SyncParams instance with two boolean flags, firstGeoContext
 * and firstLocation, both false until set.
 */
package at.gallavel.emerec.mobile.model2;

public class SyncRequest {
    /**
     * Null until setParams runs, so getParams callers must handle a request that was never filled.
     */
    private SyncParams params;
    private boolean firstGeoContext;
    private boolean firstLocation;

    public SyncParams getParams() {
        return params;
    }

    public boolean isFirstGeoContext() {
        return firstGeoContext;
    }

    public boolean isFirstLocation() {
        return firstLocation;
    }

    public void setFirstGeoContext(boolean firstGeoContext) {
        this.firstGeoContext = firstGeoContext;
    }

    public void setFirstLocation(boolean firstLocation) {
        this.firstLocation = firstLocation;
    }

    public void setParams(SyncParams params) {
        this.params = params;
    }
}
