package de.velravik.android.mti;

import androidx.annotation.Keep;

/**
 * This class holds functions and variables which relates only to the mti itself
 */

@Keep
public final class Poi {

    /**
     * A single static listener receives all POI results, and a later registration replaces it.
     */
    private static PoiListener poiListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param poiListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(PoiListener poiListener) {
        // The qualifier is needed because the parameter shadows the field. A bare assignment would
        // leave the field unset.
        Poi.poiListener = poiListener;
        // This is set up after the listener is stored. Items are addressed by layer name and item
        // name. deletePoiItemResult also reports an item index, but none of the calls in this
        // class take one.
        initPoiCallbacks();
    }

    /**
     * Adds a POI item.
     *
     * @param layerName Name of the POI layer.
     * @param itemName  Name of the POI item.
     * @param latitude  latitude value
     * @param longitude longitude value
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int addPoiItem(String layerName, String itemName, double latitude, double longitude);

    /**
     * This function adds a POI layer.
     *
     * @param poiName Name of the POI layer.
     * @param poiFile File containing the POIs.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int addPoiLayer(String poiName, String poiFile);

    /**
     * This function deletes all POI layers.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int deleteAllPoiLayer();

    /**
     * This function deletes the POI item from the specified POI layer.
     *
     * @param layerName Name of the POI layer.
     * @param name      Name of the POI item.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int deletePoiItem(String layerName, String name);

    /**
     * This function deletes the specified POI layer.
     *
     * @param layerName Name of the POI layer.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int deletePoiLayer(String layerName);

    /**
     * This is private, and only registerListener calls it.
     */
    private static native void initPoiCallbacks();

}
