package de.velravik.android.mti;

import androidx.annotation.Keep;

@Keep
public final class Navigation {

    /**
     * One static listener receives both request results and route notifications such as
     * destinationReached or routeCalculated. Registering again replaces it.
     */
    private static NavigationListener navigationListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param naviListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(NavigationListener naviListener) {
        // No class qualifier is needed here because the parameter name differs from the field.
        // Renaming the parameter to navigationListener would shadow the field and turn this line
        // into a self-assignment, unless it is written as Navigation.navigationListener.
        navigationListener = naviListener;
        // This is called after the listener is stored, so notifications raised once the callbacks
        // are set up already have a target.
        initNavigationCallbacks();
    }

    /**
     * The outcome arrives in startNavigationResult with the requestID of this call. Progress is
     * reported separately through routingStarted, routeCalculated and destinationReached, which
     * carry no requestID.
     */
    public static native int startNavigation();

    /**
     * This is answered by syncWithActiveNavigationResult.
     */
    public static native int syncWithActiveNavigation();

    /**
     * This is answered by startAlternativeNavigationResult.
     */
    public static native int startAlternativeNavigation();

    /**
     * Starts a simulated navigation.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int startSimulation();

    /**
     * Start a navigation from the given gps path file.
     *
     * @param gpsPathFile File name of the GPS path file.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int startRouteFromFile(String gpsPathFile);

    /**
     * This is answered by stopNavigationResult with the requestID of this call.
     */
    public static native int stopNavigation();

    /**
     * Returns the associated GPS file
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getReferenceRouteFile();

    /**
     * This function returns the coordinate count of the destination.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getDestinationCoordinateCount();

    /**
     * This function starts a reference route from the provided path file.
     *
     * @param gpsPathFile File name of the GPS path file.
     * @param vehicleOnly vehicle only
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int startReferenceRoute(String gpsPathFile, boolean vehicleOnly);

    /**
     * Calculate a route using GUI Geocoding
     *
     * @param country country
     * @param region  region
     * @param city    city
     * @param street  street
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int navigateWithGuiGeocoding(String country, String region, String city, String street);

    /**
     * This function query information about a route destination of the current navigation.
     *
     * @param index index of the destination
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getDestinationCoordinate(int index);

    /**
     * This function add a geocoded destination to the end of the destination list of the current navigation.
     *
     * @param index index of the geocoded address
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int appendGeocodedDestination(int index);

    /**
     * This function insert a geocoded destination into the destination list of the current navigation.
     *
     * @param index                         where should we insert the destination? "ZERO" is current navigation
     * @param geocodedIndex                 index of the geocoded address
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int insertGeocodedDestination(int index, int geocodedIndex);

    /**
     * This function add a destination from address attributes to the end of the destination list of the current navigation.
     *
     * @param latitude                    latitude value
     * @param longitude                   longitude value
     * @param country                     country
     * @param region                      region
     * @param city                        city
     * @param postalCode                  zip code
     * @param street                      street
     * @param building                    building
     * @param destinationDescription      destination Description
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int appendDestinationAddress(double latitude, double longitude, String country, String region, String city, String postalCode, String street, String building, String destinationDescription);

    /**
     * This function insert a destination from address attributes into the destination list of the current navigation.
     *
     * @param index                       where should we insert the destination? "ZERO" is current navigation
     * @param latitude                    latitude value
     * @param longitude                   longitude value
     * @param country                     country
     * @param region                      region
     * @param city                        city
     * @param postalCode                  zip code
     * @param street                      street
     * @param building                    building
     * @param destinationDescription      destination Description
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int insertDestinationAddress(int index, double latitude, double longitude, String country, String region, String city, String postalCode, String street, String building, String destinationDescription);

    /**
     * This function add a destination from lat/lon to the end of the destination list of the current navigation.
     *
     * @param latitude  latitude value
     * @param longitude longitude value
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int appendDestinationCoordinate(double latitude, double longitude);

    /**
     * This function insert a destination the destination list of the current navigation.
     *
     * @param index where should we insert the destination? "ZERO" is current navigation
     * @param latitude  latitude value
     * @param longitude longitude value
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int insertDestinationCoordinate(int index, double latitude, double longitude);

    /**
     * This function removes all destination coordinates.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int removeAllDestinationCoordinates();
    /**
     * This function sets the hybrid routing mode.
     *
     * @param enable enable or disable the hybrid mode
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int setRoutingModeHybrid(boolean enable);

    /**
     * Query if the emergency mode is enabled.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getEmergencyRoutingEnabled();

    /**
     * This function enable emergency mode.
     *
     * @param enable Enable Emergency routing.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int setEmergencyRoutingEnabled(boolean enable);

    /**
     * This function return the emergency route radius in meter.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getEmergencyRouteRadius();

    /**
     * This function set the emergency route radius in meter.
     *
     * @param radius Emergency route radius in meters.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int setEmergencyRouteRadius(int radius);

    /**
     * This function query the current navigation destination.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getCurrentDestination();

    /**
     * Marks the destination coordinate as via point of the current navigation.
     *
     * @param index index of the destination
     * @param isViaPoint via point flag
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int markDestinationCoordinateAsViaPoint(int index, int isViaPoint);

    /**
     * This is private, and registerListener is its only caller, so callbacks are set up together
     * with storing a listener.
     */
    private static native void initNavigationCallbacks();

}
