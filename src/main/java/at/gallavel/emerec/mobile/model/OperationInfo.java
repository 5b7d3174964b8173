/*
 * Immutable description of one operation: type, notice, optional object id, optional structured
 * address and alert group ids. The three shorter constructors all delegate to the five-argument
 * one, filling the left-out id or address with null. The class declares no getters.
 */
package at.gallavel.emerec.mobile.model;

import java.util.List;

/**
 * Properties describing one operation.
 */

@SuppressWarnings("unused")

public class OperationInfo {

    private final String operationType;
    private final String operationNotice;
    private final Long operationObjectId;
    private final StructuredAddress structuredAddress;
    private final List<Long> alertGroupIds;

    public OperationInfo(String operationType, String operationNotice, Long id, StructuredAddress address, List<Long> alertGroupIds) {
        this.operationType = operationType;
        this.operationNotice = operationNotice;
        this.operationObjectId = id;
        this.structuredAddress = address;
        this.alertGroupIds = alertGroupIds;
    }

    /**
     * Leaves operationObjectId null.
     */
    public OperationInfo(String operationType, String operationNotice, StructuredAddress structuredAddress, List<Long> alertGroupIds) {
        this(operationType, operationNotice, null, structuredAddress, alertGroupIds);
    }

    /**
     * Leaves structuredAddress null.
     */
    public OperationInfo(String operationType, String operationNotice, Long operationObjectId, List<Long> alertGroupIds) {
        this(operationType, operationNotice, operationObjectId, null, alertGroupIds);
    }

    /**
     * Leaves both the object id and the address null.
     */
    public OperationInfo(String operationType, String operationNotice, List<Long> alertGroupIds) {
        this(operationType, operationNotice, null, null, alertGroupIds);
    }
}
