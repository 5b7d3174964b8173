/*
 * Feed list adapter. It receives cursors through changeCursor, caches the indices of the type,
 * upload status and map object id columns, and picks a row layout from each row's type. Each row
 * is bound by converting it with FeedStore and passing it, with its status and object id, to a
 * FeedViewHolder, and the adapter starts with no cursor.
 */
package at.gallavel.emerec.feed.feed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.database.FeedStore;

public class FeedAdapter extends CursorAdapter<FeedViewHolder> {
    /**
     * These indices are 0 until the first non-null cursor arrives, and a missing column gives -1.
     */
    private int typeColumn, uploadStatusColumn, objectIdColumn;
    private FeedViewHolder.Listener listener;
    private Context context;

    FeedAdapter(FeedViewHolder.Listener listener, Context context) {
        super(null);

        this.listener = listener;
        this.context = context;
    }

    private void updateColumnIndices(Cursor cursor) {
        if (cursor != null) {
            typeColumn = cursor.getColumnIndex("type");
            uploadStatusColumn = cursor.getColumnIndex("upload_status");
            objectIdColumn = cursor.getColumnIndex("f_map_object_id");
        }
    }

    @Override
    public int getItemType(Cursor cursor) {
        return cursor.getInt(typeColumn);
    }

    @Override
    public void changeCursor(Cursor newCursor) {
        // The superclass swaps the observer and notifies first, then the indices are refreshed; a
        // null cursor keeps the old indices while the item count is 0.
        super.changeCursor(newCursor);
        updateColumnIndices(newCursor);
    }

    @Override
    public void bindViewHolder(FeedViewHolder holder, Cursor cursor) {
        // A new FeedStore is created for every bind, and the object id column is passed as the
        // holder's item id.
        holder.bind(
                new FeedStore(context).cursorToFeedEntry(cursor),
                cursor.getInt(uploadStatusColumn),
                cursor.getLong(objectIdColumn)
        );
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // view type 2: video, 3: audio
        int layout = R.layout.item_feed;
        if (viewType == 2) {
            layout = R.layout.item_feed_video;
        } else if (viewType == 3) {
            layout = R.layout.item_feed_audio;
        }

        View item = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new FeedViewHolder(item, listener);
    }
}
