package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * This class holds functions and variables which relates only to the mti itself
 */
@Keep
public interface PoiListener {

    /**
     * Will be called as a result to the 'addPoiItem' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void addPoiItemResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'addPoiLayer' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void addPoiLayerResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'deleteAllPoiLayer' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void deleteAllPoiLayerResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'deletePoiItem' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void deletePoiItemResult(int requestID, int itemIndex, ApiError error);

    /**
     * Will be called as a result to the 'deletePoiLayer' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void deletePoiLayerResult(int requestID, ApiError error);
}
