package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * The class contains various view-related functionality in it like to set the center point,
 * hide layers and show the dynamic layer.
 */
@Keep
public interface MapviewerListener {

    /**
     * Will be called as a result to the 'setCenterPoint' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void setCenterPointResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'setViewingHeight' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void setViewingHeightResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'setDayNightMode' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void setDayNightModeResult(int requestID, ApiError error);

    /**
     * Will be called after a 'hideLayer' has been called
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void hideLayerResult(int requestID, ApiError error);

    /**
     * Will be called after a 'showDynamicLayer' has been called
     *
     * @param requestID         A correlation id for requests
     * @param error             Error code; OP_SUCCESS if ok
     */
    void showDynamicLayerResult(int requestID, ApiError error);
}
