/*
 * Adds a fixed gap above every item and, in addition, below the last item so the list ends with
 * the same gap. The gap is converted from dp to pixels once, in the constructor.
 */
package at.gallavel.emerec.feed.feed;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(@NonNull Context context, int spacingDp) {
        this(context, spacingDp, LinearLayout.VERTICAL);
    }

    public SpacingItemDecoration(@NonNull Context context, int spacingDp, int direction) {
        Context appContext = context.getApplicationContext();
        // Example: 8 dp at density 2.0 gives 16 px, and the cast truncates fractions.
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, spacing, 0, 0);

        // The position is compared with the state's item count, so only the final adapter item
        // gets the bottom gap.
        if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            outRect.bottom = spacing;
        }
    }
}
