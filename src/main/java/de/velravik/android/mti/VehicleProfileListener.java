package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.VehicleLoadTrc;
import de.velravik.android.mti.enums.VehicleType;

/**
 * This class holds functions and variables which relates only to the mti itself
 */
@Keep
public interface VehicleProfileListener {

    /**
     * Will be called as a result to the 'getVehicleProfilesCount' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void getVehicleProfilesCountResult(int requestID, int count, ApiError error);

    /**
     * Will be called as a result to the 'getVehicleProfile' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void getVehicleProfileResult(int requestID, ApiError error, String name, VehicleType type, int index, double heightM, double widthM, double lengthM, double auxWeightKg, double driveWeightKg, int axleCount, VehicleLoadTrc loadTrc);

    /**
     * Will be called as a result to the 'getActiveVehicleProfile' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void getActiveVehicleProfileResult(int requestID, ApiError error, int index);

    /**
     * Will be called as a result to the 'activateVehicleProfile' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void activateVehicleProfileResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'activateExtendedVehicleAttributes' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void activateExtendedVehicleAttributesResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'setExtendedVehicleAttributes' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void setExtendedVehicleAttributesResult(int requestID, ApiError error);
}
