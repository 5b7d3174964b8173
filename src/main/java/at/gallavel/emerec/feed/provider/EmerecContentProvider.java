/*
 * Exposes SQLite tables through content URIs of the forms authority/table, authority/table/id and
 * authority/table/column, which a shared UriMatcher maps to codes 3, 1 and 2. Query, insert,
 * update and delete use the first path segment or the last one as the table name and quote it. Id
 * URIs filter on the table's known primary key, and column URIs become a GROUP BY. Every write
 * that changes data notifies the resolver on the request URI, and query cursors watch a URI so
 * they refresh. Batches and bulk inserts each run inside one database transaction.
 */
package at.gallavel.emerec.feed.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import at.gallavel.emerec.mobile.database.DatabaseHelper;
import at.gallavel.emerec.mobile.database.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class EmerecContentProvider extends ContentProvider {
    /**
     * Static, so every instance shares one matcher, and each onCreate adds its patterns to it.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DbHelper databaseHelper;
    /**
     * Inserts through insert() replace an existing row that has the same key, instead of failing.
     */
    private int conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;

    private boolean useTransactions = true;

    /**
     * Wraps a name in double quotes and doubles any quote inside it, so the name can be used as a
     * table or column identifier: my"tab becomes "my""tab".
     */
    private static String quoteIdentifier(final String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Only feed and map_object have a known key; an id URI for any other table throws
     * IllegalArgumentException.
     */
    private String primaryKeyColumn(final String tableName) {

        switch (tableName) {
            case "feed":
                return BaseColumns._ID;
            case "map_object":
                return "map_object_id";
            default:
                throw new IllegalArgumentException("primary column not known for " + tableName);
        }
    }

    @Override
    @NonNull
    public ContentProviderResult[] applyBatch(@NonNull final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // Without transactions, each operation runs on its own through the default implementation,
        // and SQLite errors are rethrown as OperationApplicationException.
        if (!useTransactions) {
            try {
                return super.applyBatch(operations);
            } catch (SQLiteException ex) {
                throw new OperationApplicationException(ex);
            }
        }

        final SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        final int size = operations.size();

        // Every operation runs in one transaction. An exception skips setTransactionSuccessful, so
        // endTransaction rolls the whole batch back. Passing results and the index i lets later
        // operations back-reference earlier results.
        db.beginTransaction();

        final ContentProviderResult[] results = new ContentProviderResult[size];

        try {
            for (int i = 0; i < size; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }

            db.setTransactionSuccessful();
        } catch (final SQLiteException ex) {
            throw new OperationApplicationException(ex);
        } finally {
            db.endTransaction();
        }

        return results;
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public final long insertWithConflict(final String table, final ContentValues values,
                                         final int conflictAlgorithm) {
        final SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        return database.insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    @Override
    public int bulkInsert(@NonNull final Uri uri, @NonNull final ContentValues[] values) {
        // Only plain table URIs (code 3) are accepted; the table is the last path segment.
        final int match = uriMatcher.match(uri);
        String table = null;

        final List<String> segments = uri.getPathSegments();

        switch (match) {
            case 3:
                table = segments.get(segments.size() - 1);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }

        final SQLiteDatabase sqlDb = this.databaseHelper.getWritableDatabase();

        sqlDb.beginTransaction();

        try {
            for (final ContentValues cv : values) {
                // insertOrThrow makes one failing row abort the loop, and the transaction then
                // rolls back every row of the call.
                sqlDb.insertOrThrow(quoteIdentifier(table), null, cv);
            }
            sqlDb.setTransactionSuccessful();
        } finally {
            sqlDb.endTransaction();
        }
        // A single notification is sent after the commit, and the count returned is the number of
        // values passed in.
        getContext().getContentResolver().notifyChange(uri, null);

        return values.length;
    }

    /**
     * Factory that onCreate calls; subclasses can override it to supply another helper.
     */
    protected DbHelper createDatabaseHelper() {
        return DatabaseHelper.getInstance(this.getContext());
    }

    @Override
    public int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
        int count = 0;
        int matchType = uriMatcher.match(uri);
        String tableName = null;
        String whereCond = null;
        List<String> mPathSegments = uri.getPathSegments();

        switch (matchType) {
            // The "#" pattern ensures the last segment is digits, so it can be appended as the key
            // value; the selection and its arguments are then ignored in favour of the key
            // condition.
            case 1:
                tableName = mPathSegments.get(0);
                whereCond = primaryKeyColumn(tableName) + "=" + mPathSegments.get(mPathSegments.size() - 1);
                break;
            case 3:
                tableName = mPathSegments.get(mPathSegments.size() - 1);
                whereCond = selection;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final SQLiteDatabase cqdb = this.databaseHelper.getWritableDatabase();
        count = cqdb.delete(quoteIdentifier(tableName), whereCond, selectionArgs);
        // Observers are notified only when at least one row was deleted.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Uri insert(@NonNull final Uri uri, final ContentValues values) {
        final Uri resultUri;
        final int match = uriMatcher.match(uri);

        String table = null;
        final List<String> segments = uri.getPathSegments();

        switch (match) {
            case 3:
                table = segments.get(segments.size() - 1);

                // Uses the replace conflict rule from the field; a failed insert returns -1, which
                // is appended to the URI as the id.
                final long newID = this.insertWithConflict(quoteIdentifier(table), values, this.conflictAlgorithm);

                resultUri = ContentUris.withAppendedId(uri, newID);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }
        // The change is announced even when the insert returned -1.
        getContext().getContentResolver().notifyChange(uri, null);
        return resultUri;
    }

    @Override
    public boolean onCreate() {
        this.databaseHelper = this.createDatabaseHelper();
        // 1: table/id, 2: table/groupBy, 3: table
        uriMatcher.addURI(this.getAuthority(), "*/#", 1);
        uriMatcher.addURI(this.getAuthority(), "*/*", 2);
        uriMatcher.addURI(this.getAuthority(), "*", 3);
        // The provider reports itself ready only when the helper and its database both exist.
        return this.databaseHelper != null && this.databaseHelper.getDatabase() != null;
    }

    @Override
    public Cursor query(@NonNull Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final int matchType = uriMatcher.match(uri);
        String groupBy = null;
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        final List<String> mPathSegments = uri.getPathSegments();
        final String tableName;

        final String logMessage = "query " + uri.toString();

        switch (matchType) {
            case 1:
                tableName = mPathSegments.get(0);
                // SQLiteQueryBuilder ANDs this key condition with any selection the caller passed.
                builder.appendWhere(primaryKeyColumn(tableName) + "=" + mPathSegments.get(mPathSegments.size() - 1));
                break;
            case 2:
                tableName = mPathSegments.get(0);
                // For a URI like auth/feed/category, the query groups by "category" on table feed,
                // and the notification URI is rebuilt to authority plus table so that changes to
                // the table refresh the grouped cursor.
                groupBy = quoteIdentifier(mPathSegments.get(mPathSegments.size() - 1));
                uri = new Uri.Builder().authority(uri.getAuthority()).appendPath(tableName).build();
                break;
            case 3:
                tableName = mPathSegments.get(mPathSegments.size() - 1);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        builder.setTables(quoteIdentifier(tableName));
        final Cursor cursor = builder.query(this.databaseHelper.getReadableDatabase(), projection,
                selection, selectionArgs, groupBy, null, sortOrder);
        // Registers the cursor on the URI, so the notifyChange calls made by the write methods
        // refresh it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(@NonNull final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        int count = 0;
        final int matchType = uriMatcher.match(uri);
        String tableName = null;
        String whereCond = null;
        final List<String> mPathSegments = uri.getPathSegments();
        switch (matchType) {
            case 1:
                tableName = mPathSegments.get(0);

                // Same key condition as delete; the selection and its arguments are ignored for id
                // URIs.
                whereCond = primaryKeyColumn(tableName) + "=" + mPathSegments.get(mPathSegments.size() - 1);
                break;
            case 3:
                tableName = mPathSegments.get(mPathSegments.size() - 1);
                whereCond = selection;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final SQLiteDatabase cqdb = this.databaseHelper.getWritableDatabase();
        count = cqdb.update(quoteIdentifier(tableName), values, whereCond, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * The authority under which onCreate registers all three patterns.
     */
    protected String getAuthority() {
        return "at.gallavel.emerec.mobile.provider";
    }

    @Override
    public String getType(@NonNull final Uri uri) {
        // Returns null for every URI, so no MIME type is reported.
        return null;
    }
}
