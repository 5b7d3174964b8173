/*
 * Serializable pairing of a mutable ArrayList of Setting entries with one device ID.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class SettingsListDataModel(val entries: ArrayList<Setting>, val deviceId: String) : Serializable
