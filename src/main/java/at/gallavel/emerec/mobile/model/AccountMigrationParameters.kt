/*
 * Immutable holder of a registration id, name and password together.
 */
package at.gallavel.emerec.mobile.model

data class AccountMigrationParameters(
    val registrationId: String,
    val name: String,
    val password: String
)
