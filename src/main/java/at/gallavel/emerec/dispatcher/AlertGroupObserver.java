/*
 * Keeps the alert_groups container in step with a list of AlertGroupInfo values delivered by
 * LiveData. It first inflates or removes item_alert_group_info rows until the child count equals
 * the list size, then writes each group's name into the row at the same index. Each row's remove
 * button gets a fresh AlertGroupRemoveListener, which asks the activity's view model to drop that
 * group. The view model therefore owns the list, and this observer only redraws it.
 */
package at.gallavel.emerec.dispatcher;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewGroupKt;
import androidx.lifecycle.Observer;

import at.gallavel.emerec.mobile.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class AlertGroupObserver<T> implements Observer<T>{
    /**
     * The activity whose cached views host the rows; AlertGroupRemoveListener also reads it to
     * reach the view model.
     */
    final DispatcherActivity dispatcher;

    @Override
    public final void onChanged(T value) {
        List groups = (List)value;

        // Inflate rows until there is one per group.
        while(true) {
            LinearLayout container = (LinearLayout)this.dispatcher.findCachedView(R.id.alert_groups);
            Intrinsics.checkExpressionValueIsNotNull(container, "alert_groups");
            // Growth loop: the child count is rechecked on each pass, so with 1 row and 3 groups
            // two rows are inflated and appended.
            if(container.getChildCount() >= groups.size()) {
                break;
            }

            LinearLayout parent = (LinearLayout)this.dispatcher.findCachedView(R.id.alert_groups);
            Intrinsics.checkExpressionValueIsNotNull(parent, "alert_groups");
            // Inflating with attachToRoot false gives the row the container's layout params
            // without adding it, so the addView below attaches it exactly once.
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alert_group_info, (LinearLayout)this.dispatcher.findCachedView(R.id.alert_groups), false);
            ((LinearLayout)this.dispatcher.findCachedView(R.id.alert_groups)).addView(row);
        }

        // Remove surplus rows from the end.
        while(true) {
            LinearLayout container = (LinearLayout)this.dispatcher.findCachedView(R.id.alert_groups);
            Intrinsics.checkExpressionValueIsNotNull(container, "alert_groups");
            // Shrink loop: with 4 rows and 2 groups the last child is removed twice, and the first
            // two rows are kept for reuse.
            if(container.getChildCount() <= groups.size()) {
                break;
            }

            LinearLayout parent = (LinearLayout)this.dispatcher.findCachedView(R.id.alert_groups);
            LinearLayout current = (LinearLayout)this.dispatcher.findCachedView(R.id.alert_groups);
            Intrinsics.checkExpressionValueIsNotNull(current, "alert_groups");
            parent.removeViewAt(current.getChildCount() - 1);
        }

        Intrinsics.checkExpressionValueIsNotNull(groups, "groups");
        int index = 0;
        // Rows now match the list one to one, so index always names an existing child; rebinding
        // replaces both the title and the click listener left over from an earlier list.
        for(Object item : groups) {
            AlertGroupInfo info = (AlertGroupInfo)item;
            LinearLayout container = (LinearLayout)this.dispatcher.findCachedView(R.id.alert_groups);
            Intrinsics.checkExpressionValueIsNotNull(container, "alert_groups");
            View row = ViewGroupKt.get(container, index);
            TextView title = (TextView)row.findViewById(R.id.title);
            Intrinsics.checkExpressionValueIsNotNull(title, "view.title");
            title.setText((CharSequence)info.getGroupName());
            ((ImageButton)row.findViewById(R.id.action_remove)).setOnClickListener(new AlertGroupRemoveListener(info, this));
            index++;
        }
    }

    public AlertGroupObserver(DispatcherActivity dispatcher) {
        this.dispatcher = dispatcher;
    }
}
