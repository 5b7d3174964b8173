/*
 * Bridges the support LoaderManager to a CursorConsumer. Each loader it creates runs one fixed
 * content-provider query against uri, and every cursor the loader delivers is handed to the
 * consumer. On reset the consumer gets null, so it can drop its reference before the loader closes
 * the old cursor.
 */
package at.gallavel.emerec.mobile.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

public class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    private final Context context;
    private final CursorConsumer consumer;
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    /**
     * Queries all columns with no filter, in the provider's default order.
     */
    public CursorLoaderCallbacks(Context context, CursorConsumer consumer, Uri uri) {
        this(context, consumer, uri, null, null, null, null);
    }

    public CursorLoaderCallbacks(Context context, CursorConsumer consumer, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        this(context, consumer, uri, projection, selection, selectionArgs, null);
    }

    public CursorLoaderCallbacks(Context context, CursorConsumer consumer, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        this.context = context;
        this.consumer = consumer;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are not read, so every loader created here runs the same query.
        return new CursorLoader(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader keeps ownership of the cursor; the consumer only holds it until the next
        // call.
        consumer.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        consumer.changeCursor(null);
    }
}
