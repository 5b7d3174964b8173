package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.FmrState;

/**
 * This class is used to send navigation events to the server, based on GPS information.
 */
@Keep
public interface FollowMeRouteListener {
    /**
     * Will be called after a call to the 'followMeStartAt'
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void followMeStartAtResult(int requestID, ApiError error);

    /**
     * Will be called after a call to the 'getFollowMeEventAt'
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void getFollowMeEventAtResult(int requestID, int eventType, double latitude, double longitude, double heading, String road, ApiError error);

    /**
     * Will be called after a call to the 'addFollowMeEventToRecord'
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void addFollowMeEventToRecordResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'startFollowGpsPath' call
     *
     * @param requestID             A correlation id for requests
     * @param error                 Error code; OP_SUCCESS if ok
     */
    void startFollowGpsPathResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'startFollowMeSimulation' call
     *
     * @param requestID         A correlation id for requests
     * @param error             Error code; OP_SUCCESS if ok
     */
    void startFollowMeSimulationResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'stopFollowGpsPath' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void stopFollowGpsPathResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'pauseFollowGpsPath' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void pauseFollowGpsPathResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'continueFollowGpsPath' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void continueFollowGpsPathResult(int requestID, ApiError error);

    /**
     * Will be called as the result to the 'getFollowMeEvents' call
     *
     * @param requestID  A correlation id for requests
     * @param eventCount Number of events
     * @param error      Error code; OP_SUCCESS if ok
     */
    void getFollowMeEventsResult(int requestID, int eventCount, ApiError error);

    /**
     * Will be called as a result to the 'getFollowMeRouteFile' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void getFollowMeRouteFileResult(int requestID, String fileName, ApiError error);

    /**
     * Will be called as a result to the 'isFollowMeRoutePaused' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void isFollowMeRoutePausedResult(int requestID, boolean isPaused, ApiError error);

    /**
     * Will be called after a 'setStopMode' has ben sent
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void setStopModeResult(int requestID, ApiError error);

    /**
     * Callback for the FollowMeEvents
     *
     * @param index Index
     * @param event Event
     */
    void onFollowMeEvent(int index, String event);

    /**
     * Will be called when the FollowMe state changes
     *
     * @param newState the new state
     */
    void onFollowMeStateChanged(FmrState newState);

    /**
     * Will be called when the route recording has started
     *
     */
    void routeRecordingStarted();

    /**
     * Will be called when the route recording has stopped
     *
     * @param fileName      filename of the record GPS Path file.
     */
    void routeRecordingStopped(String fileName);
}
