package at.gallavel.emerec.mobile.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model2.ObjectType;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.MarkerIcons;
import at.gallavel.emerec.mobile.navigation.StringFormatter;

import java.util.Date;

/**
 * Binds operation rows on top of the view that ArrayAdapter inflates and recycles for the given
 * resource ids.
 */
public class SearchResultAdapter extends ArrayAdapter<OperationItem> {

    public SearchResultAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    private StateListDrawable createIconDrawable(OperationItem item) {
        // Items without an object type get no icon. The icon is made INVISIBLE rather than GONE,
        // so its space is kept.
        if (item.objectType() == null) {
            return null;
        }

        // mutate() keeps state changes from spreading to other users of the same drawable
        // resource.
        Drawable icon = getContext().getDrawable(MarkerIcons.getIconResource(item.objectType())).mutate();
        Drawable activeIcon = getContext().getDrawable(MarkerIcons.getActiveIconResource(item.objectType())).mutate();

        // Assign state list drawable
        StateListDrawable stateListDrawable = new StateListDrawable();
        // A state list uses the first matching entry, so pressed and selected must come before
        // enabled, or the active icon never shows.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, activeIcon);
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, activeIcon);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, icon);

        return stateListDrawable;
    }

    private void applyTextColor(OperationItem item, TextView textView) {
        if (!item.isVisible()) {
            textView.setTextColor(getContext().getResources().getColor(R.color.lightGray));

        } else {
            textView.setTextColor(getContext().getResources().getColorStateList(R.color.drawer_item_selector));
        }
    }

    @Override
    public int getItemViewType(int position) {
        OperationItem item = getItem(position);

        // Type 0 is a null or non-operation item, 1 a visible operation, 2 a hidden one. These
        // values must stay within 0 to getViewTypeCount() - 1.
        if (item == null || item.objectType() != ObjectType.OPERATION_OBJECT) {
            return 0;

        } else {
            return item.isVisible() ? 1 : 2;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        OperationItem item = getItem(position);

        // main text
        TextView textView = (TextView) view.findViewById(R.id.searchResultText);
        textView.setText(item.getTi());

        applyTextColor(item, textView);

        // object type icon
        ImageView iconImage = (ImageView) view.findViewById(R.id.searchResultIcon);
        StateListDrawable iconDrawable = createIconDrawable(item);

        if (iconDrawable != null) {
            iconImage.setVisibility(View.VISIBLE);

            iconImage.setImageDrawable(iconDrawable);

        } else {
            iconImage.setVisibility(View.INVISIBLE);
        }

        // sub line
        TextView subTextView = (TextView) view.findViewById(R.id.searchResultSubText);

        StringBuilder text = new StringBuilder();

        if (!item.isOperationActive()) {
            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.itemLayout);
            layout.setBackgroundColor(getContext().getResources().getColor(R.color.lightBackgroundGray));

            // The closed tag ends in a space instead of a comma. Only the alarm part is preceded
            // by ", ", and only when text already exists.
            text.append(getContext().getString(R.string.operation_list_item_closed_tag) + " ");
        }

        if (item.getTa() != null && !item.getTa().isEmpty()) {
            text.append(getContext().getString(R.string.operation_list_item_tag) + ": " + item.getTa());
        }

        // getA() is passed to Date as epoch milliseconds. Zero or negative means no alarm line.
        if (item.getA() > 0) {
            if (text.length() > 0) {
                text.append(", ");
            }

            Date date = new Date(item.getA());

            text.append(getContext().getString(R.string.operation_list_item_alarm) + ": " +
                    StringFormatter.formatDateTime(getContext(), date));
        }

        if (text.length() > 0) {
            subTextView.setText(text.toString());
            applyTextColor(item, subTextView);

            subTextView.setVisibility(View.VISIBLE);

        } else {
            // An empty sub line is GONE, so the row collapses to the main text.
            subTextView.setText("");
            subTextView.setVisibility(View.GONE);
        }

        // Feed notification
        TextView unreadFeedItems = (TextView) view.findViewById(R.id.unreadFeedItems);

        if (item.getShowFeed()) {
            // A count of zero hides the badge, but its text is still updated.
            unreadFeedItems.setVisibility(item.getUnreadFeedCount() > 0 ? View.VISIBLE : View.GONE);
            unreadFeedItems.setText(String.valueOf(item.getUnreadFeedCount()));

        } else {
            unreadFeedItems.setVisibility(View.GONE);
        }

        return view;
    }
}
