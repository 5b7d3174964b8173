/*
 * Groups an operation id, a feed entry id and an integer type into one value.
 */
package at.gallavel.emerec.mobile.model

data class RemoveFeedEntryParameters (
    val operationId: Long,
    val feedEntryId: Long,
    val type: Int
)
