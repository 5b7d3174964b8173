/*
 * Immutable pair of an operation id and device id, compared by value.
 */
package at.gallavel.emerec.mobile.model

data class OperationReceivedParameters(
    val operationId: Long,
    val deviceId: String
)
