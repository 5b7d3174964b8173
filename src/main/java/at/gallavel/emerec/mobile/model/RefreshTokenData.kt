/*
 * Carries a refresh token; applicationGUID falls back to a fixed default when omitted.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class RefreshTokenData(
    val refreshToken: String,
    val applicationGUID: String = "<APPLICATION_GUID>"
) : Serializable
