/*
 * Bundles device ID, registration ID, name, locale and APK values; deviceType defaults to
 * "android".
 */
package at.gallavel.emerec.mobile.model

data class InitialRequestParameters(
    val deviceId: String,
    val registrationId: String,
    val deviceName: String,
    val locale: String,
    val usedApk: String,
    val deviceType: String = "android",
)
