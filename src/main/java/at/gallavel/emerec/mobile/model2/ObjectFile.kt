/*
 * Describes a file by its id, name and timestamp as a Serializable value.
 */
package at.gallavel.emerec.mobile.model2

import java.io.Serializable

data class ObjectFile(
        val id: Long,
        val name: String,
        val timestamp: Long
) : Serializable
