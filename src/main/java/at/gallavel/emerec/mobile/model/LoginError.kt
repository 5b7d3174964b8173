/*
 * Serializable pairing of an integer result code with a message string.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class LoginError(
    val result: Int,
    val message: String,
) : Serializable
