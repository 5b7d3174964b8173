package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

import java.util.Date;

/**
 * This class holds functions and variables which relates only to the mti itself
 */
@Keep
public interface LicenceListener {
    /**
     * Will be called as a result to the 'getExpiryDate' call
     *
     * @param requestID A correlation id for requests
     * @param expiryDate Expiry date.
     * @param error     Error code; OP_SUCCESS if ok
     */
    void getExpiryDateResult(int requestID, Date expiryDate, ApiError error);

    /**
     * Will be called as a result to the 'setDeviceName' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void setDeviceNameResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'checkMaptripLicence' call
     *
     * @param requestID    A correlation id for requests
     * @param licenceValid True if the licence is valid, false otherwise.
     * @param error        Error code; OP_SUCCESS if ok
     */
    void checkMaptripLicenceResult(int requestID, boolean licenceValid, ApiError error);

    /**
     * Will be called as a result to the getDeviceID function call.
     *
     * @param requestID A correlation id for requests
     * @param deviceId  the deviceID
     * @param error     Error code; OP_SUCCESS if ok
     */
    void getDeviceIDResult(int requestID, String deviceId, ApiError error);

}
