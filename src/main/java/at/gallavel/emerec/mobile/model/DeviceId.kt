/*
 * Wraps a single device identifier string in a Java-serializable value object.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class DeviceId(
    val deviceId: String
) : Serializable
