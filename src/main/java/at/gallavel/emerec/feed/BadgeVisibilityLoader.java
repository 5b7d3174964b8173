/*
 * Loader callbacks that count unseen feed entries and make the count view visible only when at
 * least one exists. The view must be set through setCountView before the first load result
 * arrives, because onLoadFinished writes to it directly.
 */
package at.gallavel.emerec.feed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import at.gallavel.emerec.mobile.database.FeedStore;

public class BadgeVisibilityLoader implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String[] PROJECTION = {
            "COUNT(*)",
    };
    private final Context context;

    private TextView countView;

    public BadgeVisibilityLoader(Context context) {
        this.context = context;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        // Example: a count of 3 shows the view, while 0, a null cursor or an empty cursor hide it
        // with INVISIBLE, which keeps its layout space.
        if (c != null && c.moveToFirst()) {
            int count = c.getInt(0);
            if (count > 0) {
                this.countView.setVisibility(View.VISIBLE);
            } else {
                this.countView.setVisibility(View.INVISIBLE);
            }
            count = c.getInt(0);
        } else {
            countView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public void setCountView(TextView countView) {
        this.countView = countView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows whose seen is NULL are counted too: in SQL, seen!=1 is not true for NULL, so the
        // explicit IS NULL branch is needed. The selection has no placeholders, so the argument
        // array is empty.
        return new CursorLoader(context, FeedStore.FEED_URI, PROJECTION, "seen!=1 or seen is null", new String[] {
        }, null);
    }
}
