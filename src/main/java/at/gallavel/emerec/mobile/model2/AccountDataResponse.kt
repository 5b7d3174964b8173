/*
 * Holds an account's names, email, GUID, status flags and profile image details as a Serializable
 * value.
 */
package at.gallavel.emerec.mobile.model2

import java.io.Serializable

/**
 * verified and enabled are Int values, while hasProfilePicture is a Boolean.
 */
data class AccountDataResponse(
        val forename: String,
        val surname: String,
        val email: String,
        val accountGUID: String,
        val verified: Int,
        val enabled: Int,
        val hasProfilePicture: Boolean,
        val imageUrl: String,
        val displayName: String
): Serializable
