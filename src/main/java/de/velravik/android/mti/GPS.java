package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.GpsMsgType;

@Keep
public final class GPS {
    /**
     * One static listener serves all GPS results and the onGps position updates, and a new
     * registration replaces it.
     */
    private static GPSListener gpsListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param gpsListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(GPSListener gpsListener) {
        // The qualifier is needed because the parameter shadows the field.
        GPS.gpsListener = gpsListener;
        // This runs after the listener is stored, so the listener is in place once the native
        // callbacks are set up.
        initGPSCallbacks();
    }

    /**
     * This function instructs the vehicle server, to send out all GPS related signals
     *
     * @param enable Use 'false' to disable/stop this service, or 'true' to start.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int setGpsModeSendToServer(boolean enable);

    /**
     * This function sends a GPS message to the server.
     *
     * @param latitude     latitude value
     * @param longitude    longitude value
     * @param altitude     altitude value
     * @param speed        speed value
     * @param heading      orientation of the vehicle
     * @param satelliteNum satellite number
     * @param quality      quality of the GPS connection
     * @param nmea         GPS message type
     * @param year         year
     * @param month        month
     * @param day          day
     * @param hour         hour
     * @param minute       minute
     * @param second       second
     * @param timeMS       the milliseconds
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int sendGpsData(double latitude, double longitude, double altitude, double speed, double heading, int satelliteNum, int quality, GpsMsgType nmea, int year, int month, int day, int hour, int minute, int second, int timeMS);

    /**
     * This function sets the odometer value on the server.
     *
     * @param odometer    the odometer value (in m.).
     * @param isValid     true - odometer will be utilized
     * @param sendToMaplib true - odometer will be send to the maplib
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int setOdometry(double odometer, boolean isValid, boolean sendToMaplib);

    /**
     * This is private, and only registerListener calls it.
     */
    private static native void initGPSCallbacks();

}
