/*
 * Holds an operation id together with a timestamp as a Serializable value.
 */
package at.gallavel.emerec.mobile.model2

import java.io.Serializable

data class GeoEntity(
        val operationId: Long,
        val timeStamp: Long
): Serializable
