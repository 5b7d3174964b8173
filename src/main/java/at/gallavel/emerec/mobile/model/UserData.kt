/*
 * Serializable pair of forename and surname, both of them non-null strings.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class UserData(
    val forename: String,
    val surname: String,
) : Serializable
