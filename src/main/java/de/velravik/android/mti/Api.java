package de.velravik.android.mti;

import androidx.annotation.Keep;

/**
 * This class holds functions and variables which relates only to the mti itself
 */
@Keep
public class Api {

    private static ApiListener apiListener;

    /**
     * Registers the listener and initializes the native callbacks.
     * The listener receives the results and notifications of this API.
     *
     * @param apiListener The listener object of this interface implementation will receive these API notifications
     */
    public static void registerListener(ApiListener apiListener) {
        // The class qualifier is required because the parameter shadows the field. A bare
        // assignment would write the parameter back to itself and leave the field as it was. A
        // null argument is stored unchanged, since nothing in this method rejects it.
        Api.apiListener = apiListener;
        // The listener is stored first, so it is already in place when the native callbacks are
        // set up and can receive the first result or notification. The native methods below
        // deliver their values, such as version strings or the data quota, through the matching
        // ApiListener ...Result method, which carries the requestID of the call. Their int return
        // is only the status code described on each method.
        initApiCallbacks();
    }

    /**
     * This function must be called before any other API functions.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int init();

    /**
     * This function must be called to exit the MapTrip system.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int uninit();

    /**
     * Query the message interface version.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int getApiVersion();

    /**
     * Query the map version.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int getMapVersion();

    /**
     * Query mtiServer version
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int getMaptripVersion();

    /**
     * This function includes an application in the startup menu.
     *
     * @param applicationFileName Full path of the application file name
     * @param displayName         Name to display in the start menu
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int showApp(String applicationFileName, String displayName);

    /**
     * Send plain text to the server.
     *
     * @param buffer Text buffer
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int sendText(String buffer);

    /**
     * Activates/deactivates logging of internal data.
     *
     * @param fileName Complete file name, including path.
     * @param logLevel Logging level.
     * @param fileSize Maximum size of each log file in bytes.
     * @param maxFiles Maximum number of files to create.
     * @param append   True if the log messages should be appended, false if old contents of the file should be deleted before starting the logging.
     * @param flush    Flush data after writing every line.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int enableLogging(String fileName, int logLevel, int fileSize, int maxFiles, boolean append, boolean flush);

    /**
     * Search for a MapTrip server.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int findServer();

    /**
     * Hides the MapTrip UI.
     *
     * @return If the operation was successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int hideServer();

    /**
     * Shows the MapTrip UI.
     *
     * @return If the operation was successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int showServer();

    /**
     * Stops a running MapTrip instance.
     *
     * @return If the operation was successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int stopServer();

    /**
     * Enables/disables network connections (Internet connection) for dynamic content.
     *
     * @param enable Disable or enable network connections (Internet) for dynamic content.
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int enableNetworkConnections(boolean enable);

    /**
     * Get state of network connections (Internet connection) for dynamic content.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int isNetworkConnectionEnabled();

    /**
     * Resets the monthly data usage limit.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int resetDataUsageMonthlyLimit();

    /**
     * Query the current monthly data usage limit.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int getDataUsageMonthlyLimit();

    /**
     * Sets the monthly data usage limit to a new value.
     *
     * @param monthlyLimit new data usage limit
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int setDataUsageMonthlyLimit(int monthlyLimit);

    /**
     * Query the remaining permitted data quota for the current month.
     *
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int getDataUsageRemainingQuota();

    /**
     * Executes non standard and/or product specific functionality.
     *
     * @param text   input text
     * @param buffer text buffer
     * @return If the operation is successful, the function returns to Error#OP_SUCCESS, negative error codes otherwise.
     */
    public static final native int customFunction(String text, String buffer);

    private static native void initApiCallbacks();

}
