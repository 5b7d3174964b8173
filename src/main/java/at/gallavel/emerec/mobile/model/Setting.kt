/*
 * Serializable setting with a string id and value plus two boolean flags.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class Setting (
    val id: String,
    val value: String,
    val readOnly: Boolean,
    val overwriteClientValue: Boolean
) : Serializable
