package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.FmrStopMode;

/**
 * This class is used to send navigation events to the server, based on GPS information.
 */
@Keep
public final class FollowMeRoute {

    /**
     * A single static listener receives all FollowMe results, and registering again replaces it.
     */
    private static FollowMeRouteListener followmerouteListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param followmerouteListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(FollowMeRouteListener followmerouteListener) {
        // The qualifier is needed because the parameter shadows the field. Without it, the field
        // would stay unset.
        FollowMeRoute.followmerouteListener = followmerouteListener;
        // This runs after the listener is stored, so the callbacks set up here already have it in
        // place.
        initFollowMeRouteCallbacks();
    }

    /**
     * Query the FollowMe events.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getFollowMeEvents();

    /**
     * Determines the currently active GPS path file.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getFollowMeRouteFile();

    /**
     * Determines if the followme route is currently paused .
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int isFollowMeRoutePaused();

    /**
     * Set the stop mode.
     *
     * @param followMeRouteStopMode Stop mode to use on stop.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int setStopMode(FmrStopMode followMeRouteStopMode);

    /**
     * Continue an active GPS path.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int continueFollowGpsPath();

    /**
     * Pause the currently active GPS path, if any.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int pauseFollowGpsPath();

    /**
     * Starts following a GPS path.
     *
     * @param fileName An absolute FollowMeRoute 'track' file
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int startFollowGpsPath(String fileName);

    /**
     * Stop the currently active GPS path, if any.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int stopFollowGpsPath();

    /**
     * Starts a simulation of the followMeRoute.
     *
     * @param fileName An absolute FollowMeRoute 'track' file
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int startFollowMeSimulation(String fileName);

    /**
     * The outcome is reported through followMeStartAtResult with the matching requestID.
     */
    public static native int followMeStartAt(int index);

    /**
     * The event type, latitude, longitude, heading and road name come back in
     * getFollowMeEventAtResult, not in the return value.
     */
    public static native int getFollowMeEventAt(int index);

    /**
     * This is confirmed through addFollowMeEventToRecordResult.
     */
    public static native int addFollowMeEventToRecord(String buffer);

    /**
     * This is private and reached only through registerListener, so callbacks are set up by
     * registering a listener.
     */
    private static native void initFollowMeRouteCallbacks();

}
