/*
 * Serializable Facebook-token login data with a device string and a defaulted application GUID.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class LoginDataFacebook(
    val facebookToken: String,
    val device: String,
    val applicationGUID: String = "YOUR_APPLICATION_GUID",
) : Serializable
