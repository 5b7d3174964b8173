/*
 * Computes a pixel height for a search panel made of a result list, a search icon and a
 * SearchView. computeSearchPanelHeight first measures the list and the search view at the
 * container's width. It then sums the heights of the list items, dividers, icon and search view,
 * and caps the result at a share of the container height taken from computeMaxListHeight. Content
 * that fits gets its own height plus 3 dp; taller content gets the cap.
 */
package at.gallavel.emerec.mobile.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import at.gallavel.emerec.mobile.navigation.AppUtils;

public class SearchLayoutMeasurer {

    private static int measureIconHeight(ImageView view, Context context) {

        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(w, h);
        // An icon that measures 0 falls back to 32 dp.
        return view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() :
                (int) AppUtils.INSTANCE.dpToPx(32f, context);
    }

    private static int measureListHeight(ListView view, SearchView searchView, ImageView searchIcon,
                                         int maxHeight, Context context) {

        int totalHeight = 0;

        if (view.getVisibility() == View.VISIBLE) {
            // Requires an adapter while the list is visible. Each item view is created fresh with
            // no recycled view, so cost grows with the count until the early return below.
            for (int idx = 0; idx < view.getAdapter().getCount(); ++idx) {
                View listItem = view.getAdapter().getView(idx, null, view);
                listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();

                // don't calculate the full height if not necessary, bail when we have
                // enough results
                if (totalHeight > maxHeight) {
                    // This early result leaves out dividers, icon and search heights, which does
                    // not matter because anything above the cap is replaced by the cap.
                    return totalHeight;
                }
            }

            // n items have n − 1 dividers; with 0 items, Math.max keeps this at 0.
            totalHeight += view.getDividerHeight() * Math.max(0, view.getAdapter().getCount() - 1);
        }

        // Falls back to 48 dp when the search view measured 0.
        int searchHeight = searchView.getMeasuredHeight() > 0 ? searchView.getMeasuredHeight() :
                (int) AppUtils.INSTANCE.dpToPx(48f, context);

        totalHeight += measureIconHeight(searchIcon, context);

        // add ListView, icon and SearchView height for total height
        return totalHeight + searchHeight;
    }

    public static int computeSearchPanelHeight(Context context, RelativeLayout searchContainerLayout,
                                               ListView list, SearchView searchView, ImageView searchIcon) {

        // measure list view to display everything
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // The container must already be laid out; before layout its width is 0, and the list and
        // search view are measured at zero width.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(searchContainerLayout.getWidth(), View.MeasureSpec.EXACTLY);
        list.measure(widthMeasureSpec, heightMeasureSpec);
        searchView.measure(widthMeasureSpec, heightMeasureSpec);

        int maxListHeight = computeMaxListHeight(context, searchContainerLayout);

        // don't try to calculate the full height if we already have a lot of space
        int density = measureListHeight(list, searchView, searchIcon, maxListHeight, context);

        // don't use 'almost' full screen if search results don't need it, add 3dp of space
        // to the bottom instead
        density = density <= maxListHeight ?
                density + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                        context.getResources().getDisplayMetrics()) :
                maxListHeight;

        // Example at density 2 in portrait with a 1000 px container: the cap is 600, so content of
        // 400 returns 406 and content of 700 returns 600.
        return density;
    }

    public static int computeMaxListHeight(Context context, RelativeLayout searchContainerLayout) {

        // use 'almost' full screen
        int maxListHeight;

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait allows 60% of the container height and landscape 45%. The int cast
            // truncates, so 999 px in portrait gives 599.
            maxListHeight = (int) (searchContainerLayout.getHeight() * 0.60);

        } else {
            maxListHeight = (int) (searchContainerLayout.getHeight() * 0.45);
        }

        return maxListHeight;
    }
}
