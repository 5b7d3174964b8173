/*
 * Counts unseen feed entries for one map object and shows the number as a badge on that object's
 * tab. bindTab wraps the tab's icon in a badge layer, and each load result stores the count and
 * pushes it to that badge. It also serves as a title provider for TabPagerAdapter but supplies no
 * title.
 */
package at.gallavel.emerec.feed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import at.gallavel.emerec.feed.feed.BadgeDrawable;
import at.gallavel.emerec.feed.feed.BadgeLayerDrawable;
import at.gallavel.emerec.mobile.database.FeedStore;

import com.google.android.material.tabs.TabLayout;

public class TabCountLoader implements LoaderManager.LoaderCallbacks<Cursor>, TabPagerAdapter.Builder.TitleProvider {
    public static final String[] PROJECTION = {
            "COUNT(*)",
    };

    private final Context context;
    /**
     * Map object id, used as the only selection argument, so each tab counts only its own entries.
     */
    private final long tabId;
    private int count;
    /**
     * Created only in bindTab, and only for a tab that has an icon; until then updateBadge skips
     * the update.
     */
    private BadgeDrawable iconTintDrawable;

    public TabCountLoader(Context context, long tabId) {
        this.context = context;
        this.tabId = tabId;
    }

    /**
     * The stored count reaches the badge only here, and this method runs only from onLoadFinished.
     */
    private void updateBadge() {
        TabLayout.Tab tab = this.tab;
        if (tab != null && iconTintDrawable != null) {
            iconTintDrawable.setCount(count);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Example: a cursor whose first row holds 5 sets the badge to 5, while a null or empty
        // cursor resets the count to 0.
        if (data != null && data.moveToFirst()) {
            int count = data.getInt(0);
            this.count = count;
        } else {
            count = 0;
        }
        updateBadge();
    }

    private TabLayout.Tab tab;

    public void bindTab(TabLayout.Tab tab) {
        try {
            this.tab = tab;
            // The badge layer is drawn over the original icon, which is read before setIcon
            // replaces it.
            if (tab != null && tab.getIcon() != null) {
                iconTintDrawable = new BadgeDrawable(ColorStateList.valueOf(Color.WHITE), ColorStateList.valueOf(Color.RED));
                Drawable badge = new BadgeLayerDrawable(iconTintDrawable, tab.getIcon());
                tab.setIcon(badge);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Counts rows for this map object whose seen flag is not 1, with NULL counted as unseen;
        // the id is bound as a string argument.
        return new CursorLoader(context, FeedStore.FEED_URI, PROJECTION, "f_map_object_id=? and (seen!=1 or seen is null)", new String[]{
                String.valueOf(tabId)
        }, null);
    }

    /**
     * Returns null, so a tab titled through this provider shows no text.
     */
    @Override
    public CharSequence getTitle(int position) {
        return null;
    }
}
