package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

/**
 * This class holds functions and variables which relates only to the mti itself
 */
@Keep
public interface GuiListener {
    /**
     * Will be called as a result to the 'showScreen' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void showScreenResult(int requestID, ApiError error);

}
