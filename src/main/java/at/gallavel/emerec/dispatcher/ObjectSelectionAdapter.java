/*
 * Shows SyncedObject items as a single-choice list for the AndroidX selection library, each row
 * with a title, the object's address and a radio button. Item ids serve three roles at once:
 * DiffUtil identity, RecyclerView stable ids, and the Long selection keys that each view holder
 * reports through its ItemDetails. The SelectionTracker must be set before any row is bound,
 * because binding reads it to decide whether the radio button is checked.
 */
package at.gallavel.emerec.dispatcher;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model2.SyncedObject;
import at.gallavel.emerec.mobile.model2.SystemValue;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ObjectSelectionAdapter extends ListAdapter<SyncedObject, ObjectSelectionAdapter.ObjectViewHolder> {
    /**
     * Set through setTracker after construction; onBindViewHolder throws if it is still null.
     */
    public SelectionTracker<Long> tracker;

    public ObjectSelectionAdapter() {
        super(new DiffUtil.ItemCallback<SyncedObject>() {
            @Override
            public boolean areItemsTheSame(SyncedObject o1, SyncedObject o2) {
                Intrinsics.checkParameterIsNotNull(o1, "oldItem");
                Intrinsics.checkParameterIsNotNull(o2, "newItem");
                // Identity rests on the id alone, so an item whose fields changed but whose id
                // stayed the same is rebound in place rather than removed and re-inserted.
                return o1.getId() == o2.getId();
            }

            @Override
            public boolean areContentsTheSame(SyncedObject o1, SyncedObject o2) {
                Intrinsics.checkParameterIsNotNull(o1, "oldItem");
                Intrinsics.checkParameterIsNotNull(o2, "newItem");
                // Full equality decides whether a row with a matching id needs to be redrawn.
                return Objects.equals(o1, o2);
            }
        });

        // getItemId returns each item's id, so RecyclerView keeps rows tied to their items across
        // list updates; these are the same values used as selection keys.
        setHasStableIds(true);
    }

    public final void setTracker(SelectionTracker<Long> tracker) {
        Intrinsics.checkParameterIsNotNull(tracker, "<set-?>");
        this.tracker = tracker;
    }

    @Override
    public ObjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_object_selection, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "view");

        return new ObjectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ObjectViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");

        SyncedObject item = getItem(position);
        Intrinsics.checkExpressionValueIsNotNull(item, "item");

        // The holder stores the key so its ItemDetails can report which item a touch belongs to.
        holder.setSelectionKey(item.getId());

        holder.getTitleView().setText(item.getTi());

        // Show the value of the first "ADDRESS" system value, if any
        String address = null;
        // A missing sysvalues list, a missing ADDRESS entry or a null value all leave address
        // null.
        Iterable<SystemValue> sysvalues = item.getSysvalues();
        if (sysvalues != null) {
            SystemValue addressValue = null;
            for (SystemValue it : sysvalues) {
                Intrinsics.checkExpressionValueIsNotNull(it, "it");
                if (Objects.equals(it.getKey(), SyncedObject.SYS_KEY_ADDRESS)) {
                    addressValue = it;
                    break;
                }
            }
            if (addressValue != null) {
                Object value = addressValue.getValue();
                if (value != null) {
                    address = value.toString();
                }
            }
        }
        // Setting null clears the text, so a recycled holder does not keep the previous row's
        // address.
        holder.getAddressView().setText(address);

        SelectionTracker<Long> tracker = this.tracker;
        if (tracker == null) {
            Intrinsics.throwUninitializedPropertyAccessException("tracker");
            throw null;
        }
        // Example: if the tracker holds key 42, only the row whose item id is 42 is checked when
        // bound.
        holder.getRadioButton().setChecked(tracker.isSelected(item.getId()));
    }

    @Override
    public long getItemId(int position) {
        SyncedObject item = getItem(position);
        Intrinsics.checkExpressionValueIsNotNull(item, "getItem(position)");
        return item.getId();
    }


    /**
     * Holds the row's views and exposes its selection key and adapter position to the selection
     * library through the ItemDetailsHolder interface.
     */
    public static final class ObjectViewHolder extends RecyclerView.ViewHolder implements MyItemDetailsLookup.ItemDetailsHolder {
        private long selectionKey;
        private final TextView titleView;
        private final TextView addressView;
        private final RadioButton radioButton;

        public ObjectViewHolder(View view) {
            super(view);

            // Stays -1 until onBindViewHolder assigns the bound item's id.
            selectionKey = -1;

            Intrinsics.checkParameterIsNotNull(view, "view");

            View findViewById = view.findViewById(R.id.title);
            Intrinsics.checkExpressionValueIsNotNull(findViewById, "view.findViewById(R.id.title)");
            titleView = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.address);
            Intrinsics.checkExpressionValueIsNotNull(findViewById2, "view.findViewById(R.id.address)");
            addressView = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.radio);
            Intrinsics.checkExpressionValueIsNotNull(findViewById3, "view.findViewById(R.id.radio)");
            radioButton = (RadioButton) findViewById3;
        }

        @Override
        public ItemDetailsLookup.ItemDetails<Long> getItemDetails() {
            // A new ItemDetails is built on each call and reads the holder's current key and
            // position, so it reflects whichever item is bound when it is queried.
            return new ItemDetailsLookup.ItemDetails<Long>() {
                @Override
                public Long getSelectionKey() {
                    return ObjectViewHolder.this.getSelectionKey();
                }

                @Override
                public int getPosition() {
                    // Can be RecyclerView.NO_POSITION while the holder is being removed or has not
                    // yet been laid out.
                    return ObjectViewHolder.this.getAdapterPosition();
                }

                @Override
                public boolean inSelectionHotspot(MotionEvent e) {
                    Intrinsics.checkParameterIsNotNull(e, "e");
                    // A touch anywhere in the row counts as inside the hotspot, so a single tap
                    // selects the item without a long press first.
                    return true;
                }
            };
        }

        public final TextView getAddressView() {
            return addressView;
        }

        public final void setSelectionKey(long value) {
            this.selectionKey = value;
        }

        public final long getSelectionKey() {
            return selectionKey;
        }

        public final RadioButton getRadioButton() {
            return radioButton;
        }

        public final TextView getTitleView() {
            return titleView;
        }
    }
}
