/*
 * Mutable holder pairing a device id with its list of inventory items.
 */
package at.gallavel.emerec.mobile.model;

import java.util.List;

import at.gallavel.emerec.mobile.model2.InventoryItem;

public class DeviceInventory {
    private String deviceId;
    private List<InventoryItem> inventory;

    public String getDeviceId() {
        return deviceId;
    }

    public List<InventoryItem> getInventory() {
        return inventory;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Keeps the given list reference, so later changes to that list show through getInventory.
     */
    public void setInventory(List<InventoryItem> inventory) {
        this.inventory = inventory;
    }
}
