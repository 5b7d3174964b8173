/*
 * Mutable reply status for one operation: its id, an optional estimated arrival and the response
 * state kept as an int ordinal.
 */
package at.gallavel.emerec.mobile.model;

import androidx.annotation.Nullable;

public class OperationStatus {
    @Nullable
    private Long estimatedArrival;
    private long operationId;
    private int responseState;

    public Long getEstimatedArrival() {
        return estimatedArrival;
    }

    public long getOperationId() {
        return operationId;
    }

    public int getResponseState() {
        return responseState;
    }

    /**
     * Maps the stored int back to ResponseState; values outside 0 to 3 yield UNKNOWN.
     */
    public ResponseState responseState() {
        return ResponseState.fromOrdinal(responseState);
    }

    public void setEstimatedArrival(Long estimatedArrival) {
        this.estimatedArrival = estimatedArrival;
    }

    public void setOperationId(long operationId) {
        this.operationId = operationId;
    }

    /**
     * Stores the ordinal, so reordering the ResponseState constants changes what stored values
     * mean.
     */
    public void setResponseState(ResponseState responseState) {
        this.responseState = responseState.ordinal();
    }
}
