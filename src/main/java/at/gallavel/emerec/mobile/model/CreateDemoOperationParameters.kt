/*
 * Bundles mobU_Id with latitude, longitude and locale into one immutable value.
 */
package at.gallavel.emerec.mobile.model

data class CreateDemoOperationParameters (
    val mobU_Id: Long,
    val latitude: Double,
    val longitude: Double,
    val locale: String
)
