/*
 * Name, email and password; Serializable, so it fits in intent extras.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class AccountDataEmail(
    val forename: String,
    val surname: String,
    val email: String,
    val password: String
) : Serializable
