/*
 * Serializable value holding one organisation invitation and its confirmation status.
 */
package at.gallavel.emerec.mobile.model2

import java.io.Serializable

data class OrgInvitation constructor(
    val invitationId: Long,
    val confirmationStatus: Int,
    val orgId: Long,
    val orgName: String,
    val isDemoOrg: Boolean
) : Serializable
