/*
 * Receives each loaded cursor, or null when the loader resets.
 */
package at.gallavel.emerec.mobile.loader;

import android.database.Cursor;

public interface CursorConsumer {
    void changeCursor(Cursor data);
}
