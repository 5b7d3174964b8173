/*
 * Reads and writes rows of the map_object table and turns them into OperationItem and
 * InventoryItem objects. Callers must call open() to get the database handle from the shared
 * helper before any query or write. They call clear() to hand it back. Each query builds a
 * selection string and a column list, then walks the cursor through readMapObject,
 * readFullMapObject or readSummary. List columns are stored as JSON text and decoded with Gson.
 * upsertAll applies a batch of modified and deleted items in one transaction, keeps each object's
 * feed rows in step through FeedStore, and then notifies content observers of the map object URI.
 */
package at.gallavel.emerec.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import at.gallavel.emerec.feed.OperationDetailActivity;
import at.gallavel.emerec.mobile.model.GeoLocation;
import at.gallavel.emerec.mobile.model.ResponseState;
import at.gallavel.emerec.mobile.model2.InventoryItem;
import at.gallavel.emerec.mobile.model2.ModificationType;
import at.gallavel.emerec.mobile.model2.ObjectFile;
import at.gallavel.emerec.mobile.model2.ObjectType;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.model2.SysEntry;
import at.gallavel.emerec.mobile.model2.SystemValue;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Data Access Object which conducts all operations related to the map_object table.
 */
public class MapObjectDao {
    /**
     * Null until open() assigns it from the helper, and set back only by another open(). Every
     * query and write goes through this handle, so open() has to come first.
     */
    private SQLiteDatabase db;
    /**
     * Owns the feed rows tied to each map object; upsertAll and deleteObject replace or empty them
     * by object id.
     */
    private final FeedStore feedDao;
    /**
     * Serializer reused by upsertAll for the JSON columns attributes, system_values, documents and
     * pictures. The static readers have no instance, so they create their own Gson for each parse.
     */
    private Gson gson = new Gson();
    private Context context;
    /**
     * Hands out the database handle in open() and takes it back in clear().
     */
    private DbHelper helper;

    /**
     * Only gathers collaborators; no database handle is fetched here, so open() is still required
     * before use.
     */
    public MapObjectDao(Context context) {
        this.context = context;
        this.helper = DatabaseHelper.getInstance(context);
        feedDao = new FeedStore(context);
    }

    /**
     * Light reader for list and map queries. Tag is optional because the projections of
     * searchByTitle and findInArea leave it out; every other column read here must be selected.
     * Booleans go through toBoolean, so only a stored 1 counts as true, while location_valid is
     * true for any nonzero value. A NULL JSON column gives a null list, since Gson returns null
     * for null input.
     */
    public static OperationItem readMapObject(Cursor cursor) {
        // not all attributes of OperationItem are read here, see #readFullMapObject()
        OperationItem item = new OperationItem();
        GeoLocation loc = new GeoLocation();
        item.setL(loc);

        item.setId(cursor.getLong(cursor.getColumnIndex("map_object_id")));
        // The type column holds an ObjectType ordinal, so narrowing the long to int keeps its
        // value.
        item.setTy((int) cursor.getLong(cursor.getColumnIndex("type")));

        int columnIndex = cursor.getColumnIndex("tag");
        if (columnIndex >= 0) {
            item.setTa(cursor.getString(columnIndex));
        }
        item.setTi(cursor.getString(cursor.getColumnIndex("title")));

        loc.setT(cursor.getLong(cursor.getColumnIndex("location_timestamp")));
        loc.setV(cursor.getInt(cursor.getColumnIndex("location_valid")) != 0);
        loc.setX(cursor.getDouble(cursor.getColumnIndex("location_long")));
        loc.setY(cursor.getDouble(cursor.getColumnIndex("location_lat")));

        item.setT(cursor.getLong(cursor.getColumnIndex("last_modification")));
        item.setVisible(toBoolean(cursor.getInt(cursor.getColumnIndex("visible"))));
        item.setShowFeed(toBoolean(cursor.getInt(cursor.getColumnIndex("show_feed"))));
        item.setResponseState((int) cursor.getLong(cursor.getColumnIndex("response_state")));
        item.setOperationState((int) cursor.getLong(cursor.getColumnIndex("operation_state")));
        // One variable is reassigned in each block because each TypeToken captures a different
        // element type, which Gson needs to build typed lists rather than raw maps.
        Type listType;
        {
            TypeToken<List<SystemValue>> token = new TypeToken<List<SystemValue>>() {
            };
            listType = token.getType();
            List<SystemValue> values = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("system_values")), listType);
            item.setSys(values);
        }

        {
            TypeToken<List<ObjectFile>> token = new TypeToken<List<ObjectFile>>() {
            };
            listType = token.getType();
            List<ObjectFile> values = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("documents")), listType);
            item.setDocuments(values);

            // Documents and pictures both decode to List<ObjectFile>, so the token built for
            // documents serves both columns.
            values = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("pictures")), listType);
            item.setPictures(values);
        }

        return item;
    }

    /**
     * Reads only id, type and last modification, matching the three-column projection in
     * getSummaries. The row id goes into setO.
     */
    private InventoryItem readSummary(Cursor cursor) {
        InventoryItem e = new InventoryItem();
        e.setO(cursor.getLong(cursor.getColumnIndex("map_object_id")));
        e.setTy(cursor.getInt(cursor.getColumnIndex("type")));
        e.setT(cursor.getLong(cursor.getColumnIndex("last_modification")));
        return e;
    }

    /**
     * Full reader used by getOperation, searchOperations and getUnsyncedOperations. Unlike
     * readMapObject, it needs tag, alert_timestmap, response_sync_failed, arrival_time and both
     * show_response flags in the projection. Attributes and system_values are read only when
     * selected, so getOperation, whose projection lacks attributes, leaves att unset.
     */
    public static OperationItem readFullMapObject(Cursor cursor) {
        // keep in sync with readMapObject()
        OperationItem item = new OperationItem();
        GeoLocation loc = new GeoLocation();
        item.setL(loc);

        item.setId(cursor.getLong(cursor.getColumnIndex("map_object_id")));
        item.setTy((int) cursor.getLong(cursor.getColumnIndex("type")));
        item.setTi(cursor.getString(cursor.getColumnIndex("title")));

        loc.setT(cursor.getLong(cursor.getColumnIndex("location_timestamp")));
        loc.setV(cursor.getInt(cursor.getColumnIndex("location_valid")) != 0);
        loc.setX(cursor.getDouble(cursor.getColumnIndex("location_long")));
        loc.setY(cursor.getDouble(cursor.getColumnIndex("location_lat")));

        item.setT(cursor.getLong(cursor.getColumnIndex("last_modification")));
        item.setTa(cursor.getString(cursor.getColumnIndex("tag")));
        item.setA(cursor.getLong(cursor.getColumnIndex("alert_timestmap")));
        item.setVisible(toBoolean(cursor.getInt(cursor.getColumnIndex("visible"))));
        item.setShowFeed(toBoolean(cursor.getInt(cursor.getColumnIndex("show_feed"))));
        item.setShowResponseDetails(toBoolean(cursor.getInt(cursor.getColumnIndex("show_response_details"))));
        item.setShowResponses(toBoolean(cursor.getInt(cursor.getColumnIndex("show_responses"))));

        item.setResponseState((int) cursor.getLong(cursor.getColumnIndex("response_state")));
        item.setOperationState((int) cursor.getLong(cursor.getColumnIndex("operation_state")));
        item.setResponseSyncFailed(toBoolean(cursor.getInt(cursor.getColumnIndex("response_sync_failed"))));
        item.setArrivalTime(cursor.getString(cursor.getColumnIndex("arrival_time")));

        Type listType;

        int columnIndex = cursor.getColumnIndex("attributes");
        if (columnIndex >= 0) {
            TypeToken<List<SysEntry>> token = new TypeToken<List<SysEntry>>() {
            };
            listType = token.getType();
            item.setAtt(new Gson().<List<SysEntry>>fromJson(cursor.getString(columnIndex), listType));
        }

        columnIndex = cursor.getColumnIndex("system_values");
        if (columnIndex >= 0) {
            TypeToken<List<SystemValue>> token = new TypeToken<List<SystemValue>>() {
            };
            listType = token.getType();
            item.setSys(new Gson().<List<SystemValue>>fromJson(cursor.getString(columnIndex), listType));
        }

        // Column 'unread_feed' is only loaded for some objects
        columnIndex = cursor.getColumnIndex("unread_feed");
        // Only the subquery alias in searchOperations and getUnsyncedOperations supplies this
        // column. Otherwise setUnreadFeedCount is never called.
        if (columnIndex > 0) {
            item.setUnreadFeedCount(cursor.getInt(columnIndex));
        }

        {
            TypeToken<List<ObjectFile>> token = new TypeToken<List<ObjectFile>>() {
            };
            listType = token.getType();
            List<ObjectFile> values = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("documents")), listType);
            item.setDocuments(values);

            values = new Gson().fromJson(cursor.getString(cursor.getColumnIndex("pictures")), listType);
            item.setPictures(values);
        }

        return item;
    }

    /**
     * Empties the object's feed through FeedStore, then deletes its row by id. upsertAll calls
     * this inside its transaction for DELETED items. A failure in either step is caught here, so
     * the loop goes on with the next item.
     */
    private void deleteObject(final OperationItem item) {
        try {
            // Remove the object's feed records before deleting the object
            feedDao.replaceFeed(item.getId(), Collections.emptyList());
            db.delete("map_object",
                    "map_object_id=?",
                    new String[]{"" + item.getId()});
        } catch (Exception e) {
            db.isOpen();
        }
    }

    /**
     * True for an operation object that arrived with attributes but no feed list; upsertAll then
     * empties its stored feed. For example, an operation with att set and feed null gives true.
     * With a feed list present it gives false, and that list is stored instead.
     */
    private boolean isOperationWithoutFeed(OperationItem item) {
        return item.objectType() == ObjectType.OPERATION_OBJECT
                && item.getAtt() != null
                && item.getFeed() == null;
    }

    /**
     * Passes the handle back to the helper; open() must be called again before further queries.
     */
    public void clear() {
        helper.releaseDatabase(db);
    }

    /**
     * Removes every row of map_object with no where clause. Unlike deleteObject, it leaves feed
     * rows untouched.
     */
    public void deleteAll() {
        try {
            db.delete("map_object", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most 300 objects whose title contains filter, excluding the row whose id equals
     * this device's id from AppPreferences. With filterHidden false, only rows with visible=1 come
     * back; with true, no visibility condition is added. For example, filter "pump" is bound as
     * "%pump%".
     */
    public List<OperationItem> searchByTitle(String filter, boolean filterHidden) {
        List<OperationItem> l = new ArrayList<>();
        long ownDuid = AppPreferences.getDbDeviceId(context);
        Cursor cursor = null;
        try {
            // The device id is concatenated into the SQL as a number, while the user's filter
            // travels as a bound argument.
            String conditions = "map_object_id!=" + ownDuid +
                    " AND LOWER(title) LIKE ?";
            if (!filterHidden) {
                conditions = conditions + " AND visible=1";
            }
            // This projection omits tag, which is why readMapObject checks for that column. The
            // trailing "300" is the LIMIT argument of query.
            cursor = db.query("map_object",
                    new String[]{"map_object_id",
                            "type",
                            "title",
                            "location_timestamp",
                            "location_valid",
                            "location_long",
                            "location_lat",
                            "last_modification",
                            "visible",
                            "show_feed",
                            "response_state",
                            "operation_state",
                            "system_values",
                            "documents",
                            "pictures",
                            "show_response_details",
                            "show_responses"
                    },
                    conditions, new String[]{"%" + filter + "%"}, null, null, null, "300");
            // On an empty result, moveToFirst fails and isAfterLast is already true, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                l.add(readMapObject(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            db.isOpen();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return l;
    }

    /**
     * Returns objects whose type is in showObjects and whose position lies inclusively between the
     * sw and ne corners. The own device row is left out, and hidden rows follow the same rule as
     * searchByTitle. No row limit applies here.
     */
    public List<OperationItem> findInArea(List<Integer> showObjects, LatLng ne, LatLng sw, boolean filterHidden) {
        long ownDuid = AppPreferences.getDbDeviceId(context);
        List<OperationItem> l = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Builds a SQL IN list from the type ordinals. The length check puts a comma before
            // every entry after the first, so [1, 3] becomes "(1,3)".
            StringBuilder sb = new StringBuilder("(");

            for (int type : showObjects) {
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(type);
            }

            sb.append(")");
            String conditions = "map_object_id!=" + ownDuid + " AND "
                    + "type IN " + sb.toString()
                    + " AND location_long"
                    + ">=? AND location_long"
                    + "<=? AND location_lat"
                    + ">=? AND location_lat<=?";

            if (!filterHidden) {
                conditions = conditions + " AND visible=1";
            }

            // The four bound values follow the placeholder order: sw longitude, ne longitude, sw
            // latitude, ne latitude.
            cursor = db.query("map_object",
                    new String[]{"map_object_id",
                            "type",
                            "title",
                            "location_timestamp",
                            "location_valid",
                            "location_long",
                            "location_lat",
                            "last_modification",
                            "visible",
                            "show_feed",
                            "response_state",
                            "operation_state",
                            "system_values",
                            "documents",
                            "pictures",
                            "show_response_details",
                            "show_responses"
                    },
                    conditions, new String[]{"" + sw.longitude, "" + ne.longitude, "" + sw.latitude, "" + ne.latitude},
                    null, null, null);

            // Each row goes through the light reader, so show_response_details and show_responses
            // are selected but not copied into the item.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                l.add(readMapObject(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            db.isOpen();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return l;
    }


    /**
     * Collects the ordinal of every ObjectType except OPERATION_OBJECT, because the type column
     * stores ordinals. It passes no corners, so objects at any position are summarised.
     */
    public List<InventoryItem> getSummariesExceptOperations() {
        List<Integer> types = new ArrayList<>();
        for (ObjectType type : ObjectType.values()) {
            if (type != ObjectType.OPERATION_OBJECT) {
                types.add(type.ordinal());
            }
        }
        return getSummaries(types, null, null);
    }

    /**
     * Returns id, type and timestamp summaries for the given type ordinals. When corners are
     * given, the results are limited to that box. Unlike findInArea, it neither drops the own
     * device row nor filters on visibility.
     */
    public List<InventoryItem> getSummaries(List<Integer> types, LatLng ne, LatLng sw) {
        List<InventoryItem> l = new ArrayList<>();

        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder("(");

            for (int t : types) {
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(t);
            }

            sb.append(")");

            // The area branch binds its values as strings in the order sw longitude, ne longitude,
            // sw latitude, ne latitude, matching the four comparisons.
            if (ne != null || sw != null) {
                cursor = db.query("map_object",
                        new String[]{"map_object_id",
                                "type",
                                "last_modification"},
                        "location_long>=? AND "
                                + "location_long<=? AND "
                                + "location_lat>=? AND "
                                + "location_lat<=? AND "
                                + "type IN " + sb.toString(),
                        new String[]{"" + sw.longitude, "" + ne.longitude, "" + sw.latitude, "" + ne.latitude},
                        null, null, null);
            } else {
                cursor = db.query("map_object",
                        new String[]{"map_object_id",
                                "type",
                                "last_modification"},
                        "type IN " + sb.toString(),
                        null, null, null, null);
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                l.add(readSummary(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            db.isOpen();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return l;
    }

    /**
     * Looks up one object by id but also requires the OPERATION_OBJECT ordinal as its type, so an
     * id belonging to another type yields null. If several rows matched, the loop would leave the
     * last one. The projection lacks attributes and unread_feed, so those stay unset on the
     * result.
     */
    public OperationItem getOperation(long id) {
        OperationItem item = null;
        Cursor cursor = null;
        try {
            cursor = db.query("map_object",
                    new String[]{"map_object_id",
                            "type",
                            "title",
                            "location_timestamp",
                            "location_valid",
                            "location_long",
                            "location_lat",
                            "last_modification",
                            "tag",
                            "alert_timestmap",
                            "visible",
                            "show_feed",
                            "response_state",
                            "operation_state",
                            "system_values",
                            "response_sync_failed",
                            "arrival_time",
                            "documents",
                            "pictures",
                            "show_response_details",
                            "show_responses"
                    },
                    "type=? AND map_object_id=?", new String[]{Integer.toString(ObjectType.OPERATION_OBJECT.ordinal()), "" + id},
                    null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                item = readFullMapObject(cursor);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            db.isOpen();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Returns operation objects, newest alert_timestmap first. A null or empty titleFilter drops
     * the title condition. showHidden false adds visible=1 in front of the type condition. Both
     * branches share one projection that carries an unread count. For example, an operation whose
     * feed rows have seen values 1, 0 and NULL gets an unread_feed of 2.
     */
    public List<OperationItem> searchOperations(String titleFilter, boolean showHidden) {
        final List<OperationItem> ops = new ArrayList<>();

        Cursor cursor = null;
        try {
            // The subquery is aliased unread_feed so that readFullMapObject can find it by that
            // name.
            String selectedColumns[] = new String[]{
                    "map_object_id",
                    "type",
                    "title",
                    "location_timestamp",
                    "location_valid",
                    "location_long",
                    "location_lat",
                    "last_modification",
                    "tag",
                    "alert_timestmap",
                    "visible",
                    "show_feed",
                    "response_state",
                    "operation_state",
                    "(select COUNT(*) from feed where f_map_object_id=map_object_id and (seen!=1 or seen is null)) as unread_feed",
                    "attributes",
                    "system_values",
                    "response_sync_failed",
                    "arrival_time",
                    "documents",
                    "pictures",
                    "show_response_details",
                    "show_responses"
            };

            if (titleFilter == null || titleFilter.isEmpty()) {
                String conditions = "";
                if (!showHidden) {
                    conditions += "visible=1 AND ";
                }
                conditions +=
                        "type=?";
                cursor = db.query("map_object",
                        selectedColumns,
                        conditions, new String[]{Integer.toString(ObjectType.OPERATION_OBJECT.ordinal())},
                        null, null, "alert_timestmap desc");
            } else {
                String conditions = "";
                if (!showHidden) {
                    conditions += "visible=1 AND ";
                }
                conditions +=
                        "type=? AND " +
                                "LOWER(title) LIKE ?";
                cursor = db.query("map_object",
                        selectedColumns,
                        conditions, new String[]{Integer.toString(ObjectType.OPERATION_OBJECT.ordinal()), "%" + titleFilter + "%"},
                        null, null, "alert_timestmap desc");
            }

            // Every row is decoded with the full reader, so attributes and unread counts come with
            // each item.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                OperationItem item;
                item = readFullMapObject(cursor);
                ops.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            db.isOpen();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ops;
    }

    /**
     * All operations with no title filter, in the same newest-alert-first order.
     */
    public List<OperationItem> getOperations(boolean showHidden) {
        return searchOperations(null, showHidden);
    }

    /**
     * Returns operations flagged with response_sync_failed=1, newest alert first, whether visible
     * or not, using the same projection as searchOperations.
     */
    public List<OperationItem> getUnsyncedOperations() {
        final List<OperationItem> ops = new ArrayList<>();

        Cursor cursor = null;
        try {
            String selectedColumns[] = new String[]{
                    "map_object_id",
                    "type",
                    "title",
                    "location_timestamp",
                    "location_valid",
                    "location_long",
                    "location_lat",
                    "last_modification",
                    "tag",
                    "alert_timestmap",
                    "visible",
                    "show_feed",
                    "response_state",
                    "operation_state",
                    "(select COUNT(*) from feed where f_map_object_id=map_object_id and (seen!=1 or seen is null)) as unread_feed",
                    "attributes",
                    "system_values",
                    "response_sync_failed",
                    "arrival_time",
                    "documents",
                    "pictures",
                    "show_response_details",
                    "show_responses"
            };

            String conditions = "type=? AND response_sync_failed=?";
            cursor = db.query("map_object",
                    selectedColumns,
                    conditions, new String[]{Integer.toString(ObjectType.OPERATION_OBJECT.ordinal()), "1"},
                    null, null, "alert_timestmap desc");

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                OperationItem item;

                item = readFullMapObject(cursor);
                ops.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            db.isOpen();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ops;
    }

    /**
     * Fetches the handle that every other method in this class uses.
     */
    public void open() {
        db = helper.getDatabase();
    }

    /**
     * Applies a batch in one transaction. MODIFIED items are updated or inserted, DELETED items
     * are removed together with their feed, and any other modification type is ignored. A
     * SQLException inside the loop skips setTransactionSuccessful, so endTransaction rolls back
     * the whole batch.
     */
    public void upsertAll(List<OperationItem> objects) {
        try {
            // No column names are given, so the 24 bound values must follow the table's column
            // order exactly. Any schema change has to be mirrored in the insert bind positions.
            SQLiteStatement insertStmt = db.compileStatement("INSERT INTO map_object VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            // The last_modification<=? guard leaves a stored row alone when it is newer than the
            // incoming item. Visible and response_state are not in the SET list, so the local
            // visibility and response state survive an update.
            SQLiteStatement updateStmt = db.compileStatement("UPDATE map_object SET "
                    + "type=?, "
                    + "title=?, "
                    + "location_timestamp=?, "
                    + "location_valid=?, "
                    + "location_long=?, "
                    + "location_lat=?, "
                    + "location_altitude=?, "
                    + "last_modification=?, "
                    + "tag=?,"
                    + "alert_timestmap=?,"
                    + "operation_state=?,"
                    + "attributes=?,"
                    + "system_values=?,"
                    + "show_feed=?,"
                    + "response_sync_failed=?,"
                    + "arrival_time=?,"
                    + "documents=?,"
                    + "pictures=?,"
                    + "show_response_details=?,"
                    + "show_responses=? "
                    + "WHERE map_object_id=? AND last_modification<=?;");

            // Tells "no such row" apart from "stored row is newer" when the update changes
            // nothing.
            SQLiteStatement countStmt = db.compileStatement("SELECT COUNT(*) FROM map_object WHERE map_object_id=?;");
            db.beginTransaction();
            try {
                for (OperationItem item : objects) {
                    if (item.modificationType() == ModificationType.MODIFIED) {
                        // Try updating
                        updateStmt.clearBindings();
                        // Clearing all three statements for every item keeps values bound for an
                        // earlier item out of the current one.
                        insertStmt.clearBindings();
                        countStmt.clearBindings();

                        // Items without a location are skipped completely, including their feed
                        // handling.
                        if (item.getL() == null) {
                            continue;
                        }

                        updateStmt.bindLong(1, item.getTy());
                        if (item.getTi() != null) {
                            updateStmt.bindString(2, item.getTi());
                        } else {
                            updateStmt.bindString(2, "");
                        }
                        updateStmt.bindLong(3, item.getL().getT());
                        updateStmt.bindLong(4, item.getL().isValid() ? 1 : 0);
                        updateStmt.bindDouble(5, item.getL().getX());
                        updateStmt.bindDouble(6, item.getL().getY());
                        updateStmt.bindDouble(7, item.getL().getZ());
                        updateStmt.bindLong(8, item.getT());
                        if (item.getTa() != null) {
                            updateStmt.bindString(9, item.getTa());
                        } else {
                            updateStmt.bindString(9, "");
                        }
                        updateStmt.bindLong(10, item.getA());
                        updateStmt.bindLong(11, item.getOperationState().ordinal());
                        updateStmt.bindString(12, gson.toJson(item.getAtt()));
                        updateStmt.bindString(13, gson.toJson(item.getSys()));
                        updateStmt.bindLong(14, item.getShowFeed() ? 1 : 0);
                        updateStmt.bindLong(15, item.getResponseSyncFailed() ? 1 : 0);
                        updateStmt.bindString(16, item.getArrivalTime() != null ? item.getArrivalTime() : "");
                        updateStmt.bindString(17, gson.toJson(item.getDocuments()));
                        updateStmt.bindString(18, gson.toJson(item.getPictures()));
                        updateStmt.bindLong(19, item.getShowResponseDetails() ? 1 : 0);
                        updateStmt.bindLong(20, item.getShowResponses() ? 1 : 0);
                        updateStmt.bindLong(21, item.getId());
                        // Position 8 writes the item's timestamp and position 22 uses the same
                        // value as the guard. For example, with a stored 500, an item at 600
                        // updates the row, while an item at 400 changes nothing.
                        updateStmt.bindLong(22, item.getT());
                        countStmt.bindLong(1, item.getId());

                        int uc = updateStmt.executeUpdateDelete();
                        // With zero rows changed, a count of 1 means the stored row is newer, so
                        // nothing is written. A count of 0 means the object is new and gets
                        // inserted.
                        if (uc <= 0) {
                            if (countStmt.simpleQueryForLong() <= 0) {
                                // No update happened -> insert this map object
                                insertStmt.bindLong(1, item.getId());
                                insertStmt.bindLong(2, item.getTy());
                                if (item.getTi() != null) {
                                    insertStmt.bindString(3, item.getTi());
                                } else {
                                    insertStmt.bindString(3, "");
                                }
                                insertStmt.bindLong(4, item.getL().getT());
                                insertStmt.bindLong(5, item.getL().isValid() ? 1 : 0);
                                insertStmt.bindDouble(6, item.getL().getX());
                                insertStmt.bindDouble(7, item.getL().getY());
                                insertStmt.bindDouble(8, item.getL().getZ());
                                insertStmt.bindLong(9, item.getT());
                                // Position 10 takes getAi(), sitting between last_modification and
                                // tag. The update statement never writes this column.
                                if (item.getAi() != null) {
                                    insertStmt.bindString(10, item.getAi());
                                } else {
                                    insertStmt.bindString(10, "");
                                }
                                if (item.getTa() != null) {
                                    insertStmt.bindString(11, item.getTa());
                                } else {
                                    insertStmt.bindString(11, "");
                                }
                                insertStmt.bindLong(12, item.getA());
                                insertStmt.bindLong(13, item.getOperationState().ordinal());
                                // New rows start visible (1) and with ResponseState.UNKNOWN, the
                                // two values the update path leaves untouched.
                                insertStmt.bindLong(14, 1);
                                insertStmt.bindLong(15, ResponseState.UNKNOWN.ordinal());
                                insertStmt.bindString(16, gson.toJson(item.getAtt()));
                                insertStmt.bindString(17, gson.toJson(item.getSys()));
                                insertStmt.bindLong(18, item.getShowFeed() ? 1 : 0);
                                insertStmt.bindLong(19, item.getResponseSyncFailed() ? 1 : 0);
                                insertStmt.bindString(20, item.getArrivalTime() != null ? item.getArrivalTime() : "");
                                insertStmt.bindString(21, gson.toJson(item.getDocuments()));
                                insertStmt.bindString(22, gson.toJson(item.getPictures()));
                                insertStmt.bindLong(23, item.getShowResponseDetails() ? 1 : 0);
                                insertStmt.bindLong(24, item.getShowResponses() ? 1 : 0);
                                // A failing insert is printed and the loop continues, so it alone
                                // does not roll back the batch.
                                try {
                                    insertStmt.executeInsert();
                                } catch (SQLException se) {
                                    se.printStackTrace();
                                }
                            }
                        }
                        // Runs even when the update was skipped because the stored row was newer,
                        // so the incoming feed still replaces the stored one.
                        if (item.getFeed() != null) {
                            // Replace existing feed
                            feedDao.replaceFeed(item.getId(), item.getFeed());
                        } else if (isOperationWithoutFeed(item)) {
                            feedDao.replaceFeed(item.getId(), Collections.emptyList());
                        }
                    } else if (item.modificationType() == ModificationType.DELETED) {
                        // delete object and its feed
                        deleteObject(item);
                    }
                }
                // Reached only when the loop finished without a SQLException.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Ends the transaction and closes all three statements in every case. An exception
                // of another type leaves through this finally, uncommitted, to the outer catch.
                db.endTransaction();
                insertStmt.close();
                updateStmt.close();
                countStmt.close();
            }
            // Signalize changes to content observers (OperationDetailActivity)
            if (context != null) {
                // Runs after the transaction has ended, whether it committed or rolled back.
                context.getContentResolver().notifyChange(OperationDetailActivity.mapObjectUri, null);
            }
        } catch (Exception e) {
            db.isOpen();
        }
    }

    /**
     * ContentValues stores the boolean as 1 or 0, which matches toBoolean and the visible=1
     * filters. There is no catch here, so a database error reaches the caller.
     */
    public void setVisible(long id, boolean visible) {
        ContentValues values = new ContentValues();
        values.put("visible", visible);
        db.update("map_object", values, "map_object_id=?", new String[]{"" + id});
    }

    /**
     * Only exactly 1 maps to true; values such as 2 or -1 read as false.
     */
    private static boolean toBoolean(int i) {
        return i == 1;
    }

}
