/*
 * Pairs a navigation app's display name and icon with its NavigationApp type.
 */
package at.gallavel.emerec.mobile.model

import android.graphics.drawable.Drawable
import at.gallavel.emerec.mobile.preferences.NavigationSettingsFragment.NavigationApp

data class NavigationAppData(
    val name: String,
    val drawable: Drawable,
    val type: NavigationApp)
