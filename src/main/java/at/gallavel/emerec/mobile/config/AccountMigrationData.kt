/*
 * Holds an account's GUID, email and display name as one Serializable value.
 */
package at.gallavel.emerec.mobile.config

import java.io.Serializable

data class AccountMigrationData(
        val accountGUID: String,
        val email: String,
        val displayname: String
): Serializable
