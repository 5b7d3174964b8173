/*
 * Serializable object type entry; the mutable selected field changes its equality and hash.
 */
package at.gallavel.emerec.mobile.model

import at.gallavel.emerec.mobile.model2.ObjectType
import java.io.Serializable

data class ObjectTypeItem(val type: ObjectType, val name: String, val drawableId: Int, var selected: Boolean) : Serializable
