package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.GpsMsgType;

/**
 * Every ...Result method carries the requestID of the call it answers, plus an ApiError. onGps has
 * no requestID, because it is a position update delivered whenever GPS data is received. It
 * reports time down to the minute only, whereas sendGpsData also takes seconds and milliseconds.
 * Its simulated value is passed as a double, not a boolean.
 */
@Keep
public interface GPSListener {
    /**
     * Will be called as a result to the 'startCreatingNmeaFile' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void startCreatingNmeaFileResult(int requestID, ApiError error);

    /**
     * Will be called after a call to the 'appendGpsSignalToNmeaFile' call.
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void appendGpsSignalToNmeaFileResult(int requestID, ApiError error);

    /**
     * Will be called after a call to the 'sendGpsData' call.
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void sendGpsDataResult(int requestID, ApiError error);

    /**
     * Will be called after a call to the 'setOdometry' call.
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void setOdometryResult(int requestID, ApiError error);

    /**
     * Will be called after a call to the 'setGpsModeSendToServer' call.
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void setGpsModeSendToServerResult(int requestID, ApiError error);

    /**
     * Will be called when GPS data is received.
     */
    void onGps(double latitude, double longitude, double altitude, double speed, double heading, double accuracy, double simulated, GpsMsgType id, int satellites, int status, int year, int month, int day, int hour, int minute);

    /**
     * Will be called after a 'stopCreatingNmeaFile' has ben called
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void stopCreatingNmeaFileResult(int requestID, ApiError error);

}
