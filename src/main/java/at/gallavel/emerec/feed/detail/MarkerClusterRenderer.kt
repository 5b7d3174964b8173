/*
 * Renders the nearby-object clusters with the library defaults, except that single markers get an
 * icon chosen by item type.
 */
package at.gallavel.emerec.feed.detail

import android.content.Context
import at.gallavel.emerec.mobile.model2.MapItem
import at.gallavel.emerec.mobile.navigation.MarkerIcons
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.view.DefaultClusterRenderer

/** Draws the nearby objects with their type's icon, grouping them from minClusterSize on. */
class MarkerClusterRenderer(context: Context, map: GoogleMap?, clusterManager: MarkerClusterManager, minClusterSize: Int) :
    DefaultClusterRenderer<MapItem>(context, map, clusterManager) {

    init {
        this.minClusterSize = minClusterSize
    }

    override fun onBeforeClusterItemRendered(item: MapItem, markerOptions: MarkerOptions) {
        // Super runs first, so the icon set below replaces its default.
        super.onBeforeClusterItemRendered(item, markerOptions)
        // Anchor (0.5, 1) pins the icon's bottom centre to the position.
        markerOptions.icon(MarkerIcons.getIcon(item)).anchor(0.5f, 1f).draggable(false)
    }
}
