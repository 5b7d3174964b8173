package de.velravik.android.mti;

import androidx.annotation.Keep;

/**
 * This class holds functions and variables which relates only to the mti itself
 */

@Keep
public final class Gui {

    /**
     * This is a single static listener, and registering again replaces it.
     */
    private static GuiListener guiListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param guiListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(GuiListener guiListener) {
        // The qualifier is needed because the parameter shadows the field.
        Gui.guiListener = guiListener;
        // This is called after the listener is stored, so showScreenResult has a target.
        initGuiCallbacks();
    }

    /**
     * Shows the screen specified in the parameter.
     *
     * @param screenName Name of the screen to show.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static native int showScreen(String screenName);

    private static native void initGuiCallbacks();

}
