/*
 * Serializable Google-token login data with device and email strings and a defaulted application
 * GUID.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class LoginDataGoogle(
    val googleToken: String,
    val device: String,
    val email: String,
    val applicationGUID: String = "YOUR_APPLICATION_GUID",
) : Serializable
