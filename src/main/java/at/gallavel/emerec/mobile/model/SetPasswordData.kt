/*
 * Holds old and new password strings together in a serializable value.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class SetPasswordData (
    val oldPassword: String,
    val newPassword: String
) : Serializable
