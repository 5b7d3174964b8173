package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.DayNightMode;

/**
 * The class contains various view-related functionality in it like to set the center point,
 * hide layers and show the dynamic layer.
 */
@Keep
public class Mapviewer {
    /**
     * This is a single static listener, and a later registration replaces it.
     */
    private static MapviewerListener mapviewerListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param mapviewerListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(MapviewerListener mapviewerListener) {
        // The qualifier is needed because the parameter shadows the field. Without it, the field
        // would stay unchanged.
        Mapviewer.mapviewerListener = mapviewerListener;
        // This is set up after the listener is stored. Each view call below, from setCenterPoint
        // with WGS84 latitude and longitude to showDynamicLayer, gets its outcome back in the
        // MapviewerListener method of the same name followed by Result.
        initMapviewerCallbacks();
    }

    /**
     * This function sets the center point of the map display.
     *
     * @param latitude  latitude WGS84
     * @param longitude longitude: WGS84
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int setCenterPoint(double latitude, double longitude);

    /**
     * This function sets the viewing height.
     *
     * @param heightMeter  height of the map in meters
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int setViewingHeight(double heightMeter);

    /**
     * Sets the map look to day or night or lets it adapt automatically.
     *
     * @param mode Value of the 'DayNightMode' enumeration
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int setDayNightMode(DayNightMode mode);

    /**
     * Hide the layer with the specified name.
     *
     * @param layerName Name of the layer to hide.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int hideLayer(String layerName);

    /**
     * Show the dynamic layer with the specified name.
     *
     * @param layerName  Name of the layer to show.
     * @param wmsCommand Additional parameter for the execution of the command.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int showDynamicLayer(String layerName, String wmsCommand);

    /**
     * This is private, and only registerListener calls it.
     */
    private static native void initMapviewerCallbacks();

}
