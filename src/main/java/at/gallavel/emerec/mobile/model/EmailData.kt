/*
 * Wraps one email string in an immutable, Java-serializable value object.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class EmailData (
    val email: String
) : Serializable
