package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.VehicleLoadTrc;

/**
 * This class holds functions and variables which relates only to the mti itself
 */

@Keep
public final class VehicleProfile {

    /**
     * This is a single static listener, and registering again replaces it.
     */
    private static VehicleProfileListener vehicleprofileListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param vehicleprofileListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(VehicleProfileListener vehicleprofileListener) {
        // The qualifier is needed because the parameter shadows the field.
        VehicleProfile.vehicleprofileListener = vehicleprofileListener;
        // This is set up after the listener is stored. Profile indices are zero-based, so valid
        // values run from 0 to one less than the count reported by getVehicleProfilesCountResult;
        // a count of 3 allows 0, 1 and 2. getVehicleProfileResult reports auxWeightKg and
        // driveWeightKg, while setExtendedVehicleAttributes takes weightKg and axleLoadKg, so
        // values read back cannot be passed straight in.
        initVehicleProfileCallbacks();
    }

    /**
     * This function query the number of available vehicle profiles.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getVehicleProfilesCount();

    /**
     * This function query the specified vehicle profile.
     *
     * @param index zero-based index of the vehicle profile to get.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getVehicleProfile(int index);

    /**
     * This function query the index of the active vehicle profile.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getActiveVehicleProfile();

    /**
     * This function activate the specified vehicle profile.
     *
     * @param index zero-based index of the vehicle profile to activate.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int activateVehicleProfile(int index);

    /**
     * Activates or deactivates the use of extended vehicle attributes.
     *
     * @param activate true to activate, false to deactivate
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int activateExtendedVehicleAttributes(boolean activate);

    /**
     * This function sets the extended attributes of the specified vehicle profile.
     *
     * @param index zero-based index of the vehicle profile.
     * @param heightM value in meter
     * @param widthM value in meter
     * @param lengthM value in meter
     * @param weightKg value in kg
     * @param axleLoadKg value in kg
     * @param axleCount total number of axles
     * @param loadTrc Please use the constant 'VehicleLoadTrc'
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int setExtendedVehicleAttributes(int index, double heightM, double widthM, double lengthM, double weightKg, double axleLoadKg, int axleCount, VehicleLoadTrc loadTrc);

    /**
     * This is private, and only registerListener calls it.
     */
    private static native void initVehicleProfileCallbacks();

}
