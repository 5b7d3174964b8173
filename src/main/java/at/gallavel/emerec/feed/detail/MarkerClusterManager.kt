/*
 * Feeds the clustering library from a cursor: every new cursor replaces all items with one map
 * item per row and triggers a recluster.
 */
package at.gallavel.emerec.feed.detail

import android.content.Context
import android.database.Cursor
import at.gallavel.emerec.mobile.loader.CursorConsumer
import at.gallavel.emerec.mobile.model.GeoLocation
import at.gallavel.emerec.mobile.model2.MapItem
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.maps.android.clustering.ClusterManager

/**
 * Clusters the nearby objects of a detail map; fed by a cursor of map_object_id, type,
 * location_long and location_lat.
 */
class MarkerClusterManager(context: Context, map: GoogleMap?) : ClusterManager<MapItem>(context, map), CursorConsumer {

    fun onCameraChange(position: CameraPosition) {
        // Forwards to onCameraIdle so that a camera change reclusters for the new zoom.
        onCameraIdle()
    }

    override fun changeCursor(cursor: Cursor?) {
        clearItems()
        // A null or empty cursor still clears the items and reaches cluster(), which leaves no
        // markers; a missing column throws IllegalArgumentException.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val item = MapItem()
                item.id = cursor.getLong(cursor.getColumnIndexOrThrow("map_object_id"))
                item.setTy(cursor.getInt(cursor.getColumnIndexOrThrow("type")))
                item.l = GeoLocation().apply {
                    // Longitude goes to x and latitude to y, as GeoLocation stores them.
                    x = cursor.getDouble(cursor.getColumnIndexOrThrow("location_long"))
                    y = cursor.getDouble(cursor.getColumnIndexOrThrow("location_lat"))
                }
                addItem(item)
            } while (cursor.moveToNext())
        }
        cluster()
    }
}
