/*
 * Immutable cluster GUID, name and description, compared by value in equality.
 */
package at.gallavel.emerec.mobile.model

data class Cluster(
    val clusterGUID: String,
    val name: String,
    val description: String,
)
