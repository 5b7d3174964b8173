/*
 * Renders alert groups for a selection library tracker. Each bound row stores its group id as its
 * key, and its check box mirrors whether the tracker holds that key. The list diff matches rows by
 * id and redraws a row only when its name changes. The view holder exposes item details, so a
 * lookup can turn a touched row into a position and a key.
 */
package at.gallavel.emerec.dispatcher

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.model.AlertGroup

/**
 * Lists alert groups with a check box per row. A row's selection key is the group id, which is also
 * its stable item id. The tracker must be set before the first bind.
 */
class AlertGroupAdapter : ListAdapter<AlertGroup, AlertGroupAdapter.GroupViewHolder>(object : DiffUtil.ItemCallback<AlertGroup>() {
    override fun areItemsTheSame(oldItem: AlertGroup, newItem: AlertGroup) = oldItem.id == newItem.id
    override fun areContentsTheSame(oldItem: AlertGroup, newItem: AlertGroup) = oldItem.name == newItem.name
}) {
    lateinit var tracker: SelectionTracker<Long>

    init {
        // With stable ids, RecyclerView identifies each row by the group id that getItemId returns
        // rather than by its position.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int) = getItem(position).id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_alert_group_selection, parent, false))

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val item = getItem(position)
        holder.selectionKey = item.id
        holder.title.text = item.name
        // The check box only shows tracker state; the tracker rebinds changed rows, so this line
        // is where a selection becomes visible.
        holder.check.isChecked = tracker.isSelected(item.id)
    }

    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view), MyItemDetailsLookup.ItemDetailsHolder {
        /**
         * Stays -1 until the first bind.
         */
        var selectionKey = -1L
        val title: TextView = view.findViewById(R.id.title)
        val check: CheckBox = view.findViewById(R.id.check)

        override val itemDetails: ItemDetailsLookup.ItemDetails<Long>
            get() = object : ItemDetailsLookup.ItemDetails<Long>() {
                override fun getPosition() = adapterPosition
                override fun getSelectionKey() = this@GroupViewHolder.selectionKey
                // True makes a tap anywhere on the row toggle its selection without a long press
                // first.
                override fun inSelectionHotspot(e: MotionEvent) = true
            }
    }
}
