/*
 * Pairs an invitation id with an integer status in a serializable value.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class OrgInviteResponseParameters (
    val invitationId: Long,
    val confirmationStatus: Int
) : Serializable
