/*
 * Mutable parameter bundle holding a device id, a MapState geo context, an inventory of
 * InventoryItem entries and the last full sync timestamp; SyncRequest carries one instance of it
 * alongside its two flags.
 */
package at.gallavel.emerec.mobile.model2;

import at.gallavel.emerec.mobile.model.MapState;
import java.util.List;

public class SyncParams {
    private MapState geoContext;
    /**
     * Stays 0 until setLastFullSyncTimestamp is called.
     */
    private long lastFullSyncTimestamp;
    /**
     * Each entry holds o, ty and t values; the list is stored by reference exactly as given to
     * setInventory.
     */
    private List<InventoryItem> inventory;
    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public MapState getGeoContext() {
        return geoContext;
    }

    public List<InventoryItem> getInventory() {
        return inventory;
    }

    public long getLastFullSyncTimestamp() {
        return lastFullSyncTimestamp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setGeoContext(MapState geoContext) {
        this.geoContext = geoContext;
    }

    public void setInventory(List<InventoryItem> inventory) {
        this.inventory = inventory;
    }

    public void setLastFullSyncTimestamp(long lastFullSyncTimestamp) {
        this.lastFullSyncTimestamp = lastFullSyncTimestamp;
    }
}
