package de.velravik.android.mti;

import androidx.annotation.Keep;

/**
 * This class holds functions and variables which relates only to the mti itself
 */

@Keep
public final class OpenLR {

    /**
     * This is a single static listener, and registering again replaces it.
     */
    private static OpenLRListener openlrListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param openlrListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(OpenLRListener openlrListener) {
        // The qualifier is needed because the parameter shadows the field.
        OpenLR.openlrListener = openlrListener;
        // This is called after the listener is stored, so triggerUpdateResult has a target.
        initOpenLRCallbacks();
    }

    /**
     * Triggers an OpenLR update.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int triggerUpdate();

    private static native void initOpenLRCallbacks();

}
