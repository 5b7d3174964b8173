/*
 * Feeds a RecyclerView from a Cursor. It provides the item count, stable ids from the "_id"
 * column, and per-row view type and binding, moving the shared cursor to each position before
 * calling the subclass hooks getItemType and bindViewHolder. A DataSetObserver on the current
 * cursor flips dataValid and refreshes the whole list when the cursor reports a change or an
 * invalidation. changeCursor moves that observer from the old cursor to the new one, so only one
 * cursor is observed at a time.
 */
package at.gallavel.emerec.feed.feed;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.mobile.loader.CursorConsumer;

public abstract class CursorAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> implements CursorConsumer {
    private Cursor cursor;
    private int idColumn;
    /**
     * False while there is no cursor or after it reports invalidation; the count is then 0 and
     * binding throws.
     */
    private boolean dataValid;
    private DataSetObserver observer;

    public abstract int getItemType(Cursor cursor);
    public abstract void bindViewHolder(V holder, Cursor cursor);

    public CursorAdapter(Cursor cursor) {
        this.cursor = cursor;
        this.dataValid = this.cursor != null;
        // Here a missing "_id" yields -1 from getColumnIndex, whereas changeCursor throws instead.
        this.idColumn = dataValid ? this.cursor.getColumnIndex("_id") : -1;
        this.observer = new CursorObserver();

        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(this.observer);
        }

        // Stable ids come from getItemId, so "_id" values should be unique per row.
        setHasStableIds(true);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Passing the current cursor again returns early, so the observer is never registered
        // twice on it.
        if (cursor == this.cursor) {
            return;
        }

        if (this.cursor != null && observer != null) {
            this.cursor.unregisterDataSetObserver(observer);
        }

        // The old cursor is only unregistered here, not closed.
        this.cursor = cursor;

        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }

            idColumn = cursor.getColumnIndexOrThrow("_id");
            dataValid = true;
            notifyDataSetChanged();
        } else {
            idColumn = -1;
            dataValid = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && this.cursor != null && this.cursor.moveToPosition(position)) {
            return this.cursor.getLong(idColumn);
        } else {
            // An invalid cursor or a position that cannot be reached yields id 0.
            return 0;
        }
    }

    @Override
    public final int getItemViewType(int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        // moveToPosition returns false when the position is outside the cursor's rows.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        return getItemType(cursor);
    }

    @Override
    public void onBindViewHolder(V holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }

        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        bindViewHolder(holder, cursor);
    }

    private class CursorObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();

            // A change notification marks the data valid again, for example after the cursor is
            // refilled.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();

            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
