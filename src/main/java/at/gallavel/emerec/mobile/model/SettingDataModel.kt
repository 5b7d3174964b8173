/*
 * Pairs a setting id and value with a device id, serializable.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class SettingDataModel (
    val id: String,
    val value: String,
    val deviceId: String
) : Serializable
