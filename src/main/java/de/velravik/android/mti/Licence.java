package de.velravik.android.mti;

import androidx.annotation.Keep;

/**
 * This class holds functions and variables which relates only to the mti itself
 */

@Keep
public final class Licence {

    /**
     * A single static listener receives all licence results, and registering again replaces it.
     */
    private static LicenceListener licenceListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param licenceListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(LicenceListener licenceListener) {
        // The qualifier is needed because the parameter shadows the field. A bare assignment would
        // leave the field unset.
        Licence.licenceListener = licenceListener;
        // This runs once the listener is stored. The expiry date, licence validity and device ID
        // are delivered through LicenceListener, not as return values.
        initLicenceCallbacks();
    }

    /**
     * Query the expiry date of the license.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getExpiryDate();

    /**
     * Sets the name of the device.
     *
     * @param name name of the device
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int setDeviceName(String name);

    /**
     * Check if software license is valid.
     *
     * @param licenceKey license key
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int checkMaptripLicence(String licenceKey);

    /**
     * Determines the unique ID of the device that can be used when applying for a new license.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int getDeviceID();

    private static native void initLicenceCallbacks();

}
