/*
 * Serializable holder whose only field is an auth token string.
 */
package at.gallavel.emerec.mobile.model

import java.io.Serializable

data class LogoutData(val authToken: String) : Serializable
