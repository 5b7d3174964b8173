package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Info;

/**
 * This class holds functions and variables which relates only to the mti itself
 */

@Keep
public interface ApiListener {
    /**
     * This function is called by the native library to notify the listener about an error
     *
     * @param requestID A correlation id for requests
     * @param funcName  Function name, as sent in a 'request'
     * @param error     Error code
     */
    void onError(int requestID, String funcName, ApiError error);

    /**
     * Will be called as a result to the 'init' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void initResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'getApiVersion' call
     *
     * @param requestID A correlation id for requests
     * @param version   The API version number.
     * @param error     Error code; OP_SUCCESS if ok
     */
    void getApiVersionResult(int requestID, String version, ApiError error);

    /**
     * Will be called as a result to the 'getMapVersion' call
     *
     * @param requestID A correlation id for requests
     * @param version   The map data version number.
     * @param error     Error code; OP_SUCCESS if ok
     */
    void getMapVersionResult(int requestID, String version, ApiError error);

    /**
     * Will be called as a result to the 'getMaptripVersion' call
     *
     * @param requestID A correlation id for requests
     * @param version   The MapTrip program version number.
     * @param error     Error code; OP_SUCCESS if ok
     */
    void getMaptripVersionResult(int requestID, String version, ApiError error);

    /**
     * Will be called after a request to 'sendText'
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void sendTextResult(int requestID, ApiError error);

    /**
     * Will be called after a call to the 'showApp'
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void showAppResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'enableNetworkConnections' call.
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void enableNetworkConnectionsResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'isNetworkConnectionEnabled' call.
     *
     * @param requestID A correlation id for requests
     * @param enabled   True, if network connections are enabled, false otherwise.
     * @param error     Error code; OP_SUCCESS if ok
     */
    void isNetworkConnectionEnabledResult(int requestID, boolean enabled, ApiError error);

    /**
     * Will be called as a result to the 'resetDataUsageMonthlyLimit' call
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void resetDataUsageMonthlyLimitResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'setDataUsageMonthlyLimit' call
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void setDataUsageMonthlyLimitResult(int requestID, ApiError error);

    /**
     * Will be called as a result to the 'getDataUsageMonthlyLimit' call
     *
     * @param requestID     A correlation id for requests
     * @param monthlyLimit  the current monthly data usage limit
     * @param error         Error code; OP_SUCCESS if ok
     */
    void getDataUsageMonthlyLimitResult(int requestID, int monthlyLimit, ApiError error);

    /**
     * Will be called as a result to the 'getDataUsageRemainingQuota' call
     *
     * @param requestID      A correlation id for requests
     * @param remainingQuota remaining permitted data quota for current month
     * @param error          Error code; OP_SUCCESS if ok
     */
    void getDataUsageRemainingQuotaResult(int requestID, int remainingQuota, ApiError error);

    /**
     * Use this function to receive information warnings from the server.
     *
     * @param type The Info enum type of the info message
     * @param code Information code
     */
    void infoMsg(Info type, int code);

    /**
     * Will be called after a request to 'customFunction'
     *
     * @param requestID A correlation id for requests
     * @param text      Text
     * @param buffer    Text buffer
     * @param error     Error code; OP_SUCCESS if ok
     */
    void customFunctionResult(int requestID, String text, String buffer, ApiError error);

    /**
     * Will be called after a request to 'findServer'
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void findServerResult(int requestID, ApiError error);

    /**
     * Will be called after a request to 'hideServer'
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void hideServerResult(int requestID, ApiError error);

    /**
     * Will be called after a request to 'showServer'
     *
     * @param requestID A correlation id for requests
     * @param error     Error code; OP_SUCCESS if ok
     */
    void showServerResult(int requestID, ApiError error);

    /**
     * Will be called after a call to stopServer
     *
     * @param requestID     A correlation id for requests
     * @param error         Error code; OP_SUCCESS if ok
     */
    void stopServerResult(int requestID, ApiError error);

}
