/*
 * Holds GUIDs, a name, URLs and extra configuration, each nullable so any absent value stays null.
 */
package at.gallavel.emerec.mobile.model

data class Endpoints(
    val applicationGUID: String?,
    val clusterGUID: String?,
    val clusterGUIDchosen: Boolean,
    val defaultClusterGUID: String?,
    val name: String?,
    val logoutUrl: String?,
    val oneShotRedirectUrl: String?,
    val errorUrl: String?,
    val startUrl: String?,
    val resetPasswordUrl: String?,
    val additionalConfig: String?
)
