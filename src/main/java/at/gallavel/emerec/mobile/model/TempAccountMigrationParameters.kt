/*
 * Holder for a single registration ID; unlike the login models, it is not Serializable.
 */
package at.gallavel.emerec.mobile.model

data class TempAccountMigrationParameters(
    val registrationId: String,
)
