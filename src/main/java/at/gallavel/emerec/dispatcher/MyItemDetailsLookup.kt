/*
 * Maps a touch on the RecyclerView to the ItemDetails of the row under it. Rows are found by touch
 * coordinates, and their holders must implement ItemDetailsHolder.
 */
package at.gallavel.emerec.dispatcher

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class MyItemDetailsLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {

    override fun getItemDetails(event: MotionEvent): ItemDetails<Long>? {
        val view = recyclerView.findChildViewUnder(event.x, event.y)
        if (view != null) {
            val viewHolder = recyclerView.getChildViewHolder(view)
            // Casts without a check, so every view holder in this RecyclerView must implement
            // ItemDetailsHolder. A touch on empty space returns null.
            return (viewHolder as ItemDetailsHolder).itemDetails
        }
        return null
    }


    interface ItemDetailsHolder {
        val itemDetails: ItemDetails<Long>
    }
}
