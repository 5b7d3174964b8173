/*
 * Shows a caller-supplied list of ObjectTypeItems in a RecyclerView as checkboxes, each labelled
 * with the item's name and with its drawable on the start side. The adapter keeps the caller's
 * list itself rather than a copy. A toggled box writes its state straight back into the matching
 * item, then notifies the optional SelectionListener. getSelectedTypes reads those same flags from
 * that list, so selection state lives in the items and not in the views.
 */
package at.gallavel.emerec.mobile.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model.ObjectTypeItem;
import at.gallavel.emerec.mobile.model2.ObjectType;

import java.util.ArrayList;
import java.util.List;

public final class ObjectTypeAdapter extends RecyclerView.Adapter<ObjectTypeAdapter.CheckViewHolder> {

    /**
     * notified whenever the selection of an object type changes
     */
    public interface SelectionListener {

        void onSelectionChanged();
    }

    /**
     * Declared as an inner class so that its checkbox listener can reach the adapter's list and
     * listener.
     */
    public final class CheckViewHolder extends RecyclerView.ViewHolder {

        // -----------------------------------------------------------------------------------------
        // Members
        // -----------------------------------------------------------------------------------------
        private CheckBox checkBox;


        // -----------------------------------------------------------------------------------------
        // Constructor(s)
        // -----------------------------------------------------------------------------------------
        public CheckViewHolder(View view) {
            super(view);

            // If the layout has no checkbox with this id, the holder gets no change listener and
            // binding leaves it untouched.
            checkBox = (CheckBox) view.findViewById(R.id.list_item_object_type_checkbox);

            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {

                        // The holder's current adapter position picks the item, since a recycled
                        // holder shows different items over time. setChecked in onBindViewHolder
                        // also lands here whenever it flips a recycled box. That writes back the
                        // bound item's own value, so the listener can be notified during binding
                        // as well as on user taps.
                        objectTypes.get(getAdapterPosition()).setSelected(isChecked);

                        SelectionListener listener = getListener();
                        if (listener != null) {
                            listener.onSelectionChanged();
                        }
                    }
                });
            }
        }


        // -----------------------------------------------------------------------------------------
        // Public
        // -----------------------------------------------------------------------------------------
        public final CheckBox getCheckBox() {
            return checkBox;
        }
    }


    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------
    private final Context context;

    /**
     * Shared with the caller. Selection flags are changed in place, and the item count follows
     * this list's size.
     */
    private final List<ObjectTypeItem> objectTypes;

    /**
     * Null until setListener is called; the toggle handler checks for null before notifying.
     */
    private SelectionListener listener;


    // ---------------------------------------------------------------------------------------------
    // Constructor(s)
    // ---------------------------------------------------------------------------------------------
    public ObjectTypeAdapter(List<ObjectTypeItem> list, Context context) {
        super();
        this.objectTypes = list;
        this.context = context;
    }


    // ---------------------------------------------------------------------------------------------
    // Public
    // ---------------------------------------------------------------------------------------------
    public final SelectionListener getListener() {
        return listener;
    }

    /**
     * Builds a fresh list, in list order, of the types whose item's selected flag is false. With
     * no such items it is empty.
     */
    public final ArrayList<ObjectType> getSelectedTypes() {

        ArrayList<ObjectType> selected = new ArrayList<>();

        for (ObjectTypeItem item : objectTypes) {

            if (!item.getSelected()) {
                selected.add(item.getType());
            }
        }

        return selected;
    }

    @Override
    public void onBindViewHolder(CheckViewHolder holder, int position) {
        ObjectTypeItem temp = objectTypes.get(position);
        CheckBox holderCheckBox = holder.getCheckBox();
        if (holderCheckBox != null) {
            holderCheckBox.setText(temp.getName());
        }

        CheckBox checkBoxImage = holder.getCheckBox();
        if (checkBoxImage != null) {
            // Places the item's drawable at the start of the checkbox text, at its intrinsic size.
            checkBoxImage.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(temp.getDrawableId()), null, null, null);
        }

        CheckBox checkedBox = holder.getCheckBox();
        if (checkedBox != null) {
            checkedBox.setChecked(temp.getSelected());
        }

    }

    @Override
    public CheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches holder views itself.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_object_type, parent, false);
        return new CheckViewHolder(view);
    }

    public final void setListener(SelectionListener value) {
        listener = value;
    }


    // ---------------------------------------------------------------------------------------------
    // RecyclerView.Adapter<CheckViewHolder> Overrides
    // ---------------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return objectTypes.size();
    }
}
