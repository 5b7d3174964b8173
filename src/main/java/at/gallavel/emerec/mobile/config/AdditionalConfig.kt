/*
 * Holds service endpoint URLs and a socket namespace that Gson reads from upper-case JSON keys.
 */
package at.gallavel.emerec.mobile.config

import com.google.gson.annotations.SerializedName

/**
 * All four fields are nullable, so callers must handle a key that is absent from the JSON.
 */
data class AdditionalConfig(
        @SerializedName("BASE_ENDPOINT_URL")
        val baseUrl: String?,
        @SerializedName("SERVER_ACCOUNT_API_URL")
        val accountUrl: String?,
        @SerializedName("SOCKET_API_URL")
        val socketUrl: String?,
        @SerializedName("SOCKET_API_NAMESPACE")
        val socketNamespace: String?
)
