package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;

@Keep
public interface NavigationListener {

    /**
     * Will be called after an 'insertDestinationAddress' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void insertDestinationAddressResult(int requestID, ApiError error);

    /**
     * Will be called after an 'insertDestinationCoordinate' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void insertDestinationCoordinateResult(int requestID, ApiError error);

    /**
     * Will be called after an 'appendDestinationCoordinate' call
     *
     * @param requestID     A correlation id for requests
     * @param index         The new index of the destination(s).
     * @param error         Error code; OP_SUCCESS if ok
     */
    void appendDestinationCoordinateResult(int requestID, int index, ApiError error);

    /**
     * Will be called after an 'getDestinationCoordinateCount' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     * @param count         Number of destination coordinates.
     */
    void getDestinationCoordinateCountResult(int requestID, ApiError error, int count);

    /**
     * Will be called after an 'getDestinationCoordinate' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     * @param lat          Latitude.
     * @param lon          Longitude.
     */
    void getDestinationCoordinateResult(int requestID, ApiError error, double lat, double lon);

    /**
     * Will be called as a result to the 'markDestinationCoordinateAsViaPoint' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void markDestinationCoordinateAsViaPointResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'appendDestinationAddress' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void appendDestinationAddressResult(int requestID, int index, ApiError error);

    /**
     * Will be called as a result to the 'getCurrentDestination' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     * @param index         Index of the current destination
     */
    void getCurrentDestinationResult(int requestID, ApiError error, int index);

    /**
     * Will be called as a result to the 'getEmergencyRoutingEnabled' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void getEmergencyRoutingEnabledResult(int requestID, ApiError error, boolean enabled, boolean manual, int radius);

    /**
     * Will be called as a result to the 'setEmergencyRoutingEnabled' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void setEmergencyRoutingEnabledResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'getEmergencyRouteRadius' call
     *
     * @param requestID     A correlation id for requests
     * @param radius        Emergency route radius in meters.
     * @param error         Error code; OP_SUCCESS if ok
     */
    void getEmergencyRouteRadiusResult(int requestID, ApiError error, int radius);

    /**
     * Will be called as a result to the 'setEmergencyRouteRadius' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void setEmergencyRouteRadiusResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'getReferenceRouteFile' call
     *
     * @param requestID     A correlation id for requests
     * @param fileName      fileName filename of the GPS Path file.
     * @param error         Error code; OP_SUCCESS if ok
     */
    void getReferenceRouteFileResult(int requestID, String fileName, ApiError error);

    /**
     * Will be called after a 'startReferenceRoute' has been sent
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void startReferenceRouteResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'setRoutingModeHybrid' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void setRoutingModeHybridResult(int requestID, ApiError error);

    /**
     * Will be called after an 'appendGeocodedDestination' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void appendGeocodedDestinationResult(int requestID, int index, ApiError error);

    /**
     * Will be called after an 'insertGeocodedDestination' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void insertGeocodedDestinationResult(int requestID, ApiError error);

    /**
     * Will be called after an 'removeAllDestinationCoordinates' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void removeAllDestinationCoordinatesResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'startAlternativeNavigation' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void startAlternativeNavigationResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'navigateWithGuiGeocoding' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void navigateWithGuiGeocodingResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'syncWithActiveNavigation' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void syncWithActiveNavigationResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'startNavigation' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void startNavigationResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'startSimulation' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void startSimulationResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'startRouteFromFile' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void startRouteFromFileResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'stopNavigation' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void stopNavigationResult(int requestID, ApiError error);

    /**
     * Will be called with crossing information.
     *
     * @param latitude
     * @param longitude
     * @param name
     * @param type
     * @param value
     * @param distance
     */
    void crossingInfo(double latitude, double longitude, String name, String type, String value, double distance);

    /**
     * Will be called with status information.
     *
     * @param latitude
     * @param longitude
     * @param value
     * @param distance
     */
    void statusInfo(double latitude, double longitude, double value, double distance);

    /**
     * Will be called when a destination is reached.
     *
     * @param index the Index of the reached destination.
     */
    void destinationReached(int index);

    /**
     * Will be called when a new route is available.
     *
     */
    void newRouteAvailable();

    /**
     * Will be called when the route is calculated.
     *
     */
    void routeCalculated();

    /**
     * Will be called when the route calculation is started.
     */
    void routingStarted();

    /**
     * Will be called with COI information.
     */
    void coiInfo(double value, double distance, String name, String type, double difference);

}
