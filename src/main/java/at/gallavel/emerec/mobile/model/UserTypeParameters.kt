/*
 * Holder for a single integer user type; unlike several sibling models, it is not Serializable.
 */
package at.gallavel.emerec.mobile.model

data class UserTypeParameters(
    val userType: Int,
)
