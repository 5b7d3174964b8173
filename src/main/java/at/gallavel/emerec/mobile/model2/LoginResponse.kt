/*
 * Holds the auth and refresh tokens, the account GUID and the names returned from a login.
 */
package at.gallavel.emerec.mobile.model2

import java.io.Serializable

data class LoginResponse(
        val authToken: String,
        val refreshToken: String,
        val accountGUID: String,
        val forename: String,
        val surname: String,
        val displayName: String
): Serializable
