/*
 * Serializable value holding a service partner's name and contact details.
 */
package at.gallavel.emerec.mobile.model2

import java.io.Serializable

data class ServicePartner constructor(
    val name: String,
    val email: String,
    val phone_number: String
) : Serializable
