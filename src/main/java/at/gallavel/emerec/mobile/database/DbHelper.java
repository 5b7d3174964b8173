/*
 * Defines the SQLite schema of the database file "emerec" and hands out one shared writable
 * connection with a reference count. getDatabase opens it through SQLiteOpenHelper, which runs
 * onCreate on a new file or onUpgrade when the stored version is below 22. releaseDatabase closes
 * it when the last borrower gives it back. A new file gets map_object, feed, contact and
 * token_table. The upgrade paths rebuild map_object and feed, discarding their rows; coming from
 * 14 to 21 they keep contact rows, and they create no token_table.
 */
package at.gallavel.emerec.mobile.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper
{
  /**
   * SQLiteOpenHelper compares this with the version stored in the file. onUpgrade has branches for
   * stored versions up to 21, so raising this number runs none of them for a device already at 22.
   */
  private static final int DATABASE_VERSION = 22;
  /**
   * Number of callers that got the database from getDatabase and have not released it yet. It is
   * read and written only inside the synchronized methods.
   */
  private              int openCount        = 0;

  public DbHelper(final Context context)
  {
    //name of the database file
    super(context, "emerec", null, DATABASE_VERSION);
  }

  /**
   * Builds the schema used for upgrades from version 13 or earlier: the same map_object, feed and
   * contact tables and indexes as onCreate, but without token_table.
   */
  private void createOldTables(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE map_object (map_object_id LONG PRIMARY KEY, "
                 + "type INTEGER, "
                 + "title TEXT, "
                 + "location_timestamp DATETIME, "
                 + "location_valid INTEGER, "
                 + "location_long FLOAT, "
                 + "location_lat FLOAT, "
                 + "location_altitude FLOAT, "
                 + "last_modification DATETIME, "
                 + "last_modifier TEXT, "
                 + "tag TEXT, "
                 + "alert_timestmap DATETIME, "
                 + "operation_state INTEGER, "
                 + "visible INTEGER DEFAULT 1, "
                 + "response_state INTEGER, "
                 + "attributes TEXT, "
                 + "system_values TEXT, "
                 + "show_feed INTEGER,"
                 + "response_sync_failed INTEGER,"
                 + "arrival_time TEXT,"
                 + "documents TEXT,"
                 + "pictures TEXT,"
                 + "show_response_details INTEGER,"
                 + "show_responses INTEGER"
                 + ");");
    db.execSQL("CREATE UNIQUE INDEX map_object_idx ON map_object(map_object_id);");
    db.execSQL("CREATE INDEX map_object_type_idx ON map_object(type);");
    db.execSQL("CREATE INDEX map_object_pos_idx ON map_object(location_long, location_lat);");

    db.execSQL("CREATE INDEX map_object_type_pos_idx ON map_object(type, location_long, location_lat);");

    db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY, "
                 + "f_map_object_id INTEGER, "
                 + "timestamp INTEGER, "
                 + "author TEXT, "
                 + "message TEXT, "
                 + "attachment TEXT,"
                 + "last_updated INTEGER,"
                 + "type INTEGER,"
                 + "seen INTEGER,"
                 + "upload_status INTEGER);");

    db.execSQL("CREATE INDEX feed_sort ON feed(f_map_object_id, timestamp);");

    db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY,  CONTACT TEXT);");
  }

  /**
   * Each drop goes through execSafely, so a table missing from the old file only logs an error and
   * the remaining drops still run.
   */
  private void dropTables(SQLiteDatabase db)
  {
    execSafely(db, "DROP TABLE map_object;");
    execSafely(db, "DROP TABLE feed;");
    execSafely(db, "DROP TABLE contact;");
  }

  private void execSafely(final SQLiteDatabase db, final String statement)
  {
    try {
      db.execSQL(statement);
    }
    catch (final SQLiteException e) {
      // Only SQLiteException is caught and printed; the statement is skipped and the caller goes
      // on.
      e.printStackTrace();
    }
  }

  /**
   * Wraps only the contact creation in execSafely, so an existing contact table logs the failure
   * and keeps its rows. The map_object and feed drops and creates call execSQL directly, so an
   * SQLiteException from them propagates out of onUpgrade.
   */
  private void migrateMapObjectAndFeed(SQLiteDatabase db)
  {
    execSafely(db, "CREATE TABLE contact (_id INTEGER PRIMARY KEY,  CONTACT TEXT);");

    // Force deletion of old map_objects
    db.execSQL("DROP TABLE map_object;");

    // Recreate them
    db.execSQL("CREATE TABLE map_object (map_object_id LONG PRIMARY KEY, "
                 + "type INTEGER, "
                 + "title TEXT, "
                 + "location_timestamp DATETIME, "
                 + "location_valid INTEGER, "
                 + "location_long FLOAT, "
                 + "location_lat FLOAT, "
                 + "location_altitude FLOAT, "
                 + "last_modification DATETIME, "
                 + "last_modifier TEXT, "
                 + "tag TEXT, "
                 + "alert_timestmap DATETIME, "
                 + "operation_state INTEGER, "
                 + "visible INTEGER DEFAULT 1, "
                 + "response_state INTEGER, "
                 + "attributes TEXT, "
                 + "system_values TEXT, "
                 + "show_feed INTEGER,"
                 + "response_sync_failed INTEGER,"
                 + "arrival_time TEXT,"
                 + "documents TEXT,"
                 + "pictures TEXT,"
                 + "show_response_details INTEGER,"
                 + "show_responses INTEGER" + ");");
    db.execSQL("CREATE UNIQUE INDEX map_object_idx ON map_object(map_object_id);");
    db.execSQL("CREATE INDEX map_object_type_idx ON map_object(type);");
    db.execSQL("CREATE INDEX map_object_pos_idx ON map_object(location_long, location_lat);");
    db.execSQL("CREATE INDEX map_object_type_pos_idx ON map_object(type, location_long, location_lat);");

    // Force deletion of old feeds
    db.execSQL("DROP TABLE feed;");

    // Recreate them
    db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY, "
                 + "f_map_object_id INTEGER, "
                 + "timestamp INTEGER, "
                 + "author TEXT, "
                 + "message TEXT, "
                 + "attachment TEXT,"
                 + "last_updated INTEGER,"
                 + "type INTEGER,"
                 + "seen INTEGER,"
                 + "upload_status INTEGER);");

    db.execSQL("CREATE INDEX feed_sort ON feed(f_map_object_id, timestamp);");
  }

  public synchronized void releaseDatabase(SQLiteDatabase database)
  {
    // Example: two stores call getDatabase, so the count is 2. The first release drops it to 1 and
    // leaves the database open for the other; the second reaches 0 and closes it.
    openCount--;

    // The null and isOpen checks let a release with a database that was never obtained, or is
    // already closed, pass without error.
    if (openCount == 0 && database != null && database.isOpen()) {
      database.close();
    }
  }

  public synchronized SQLiteDatabase getDatabase()
  {
    // The first call here creates or upgrades the file; if it throws, openCount is left unchanged.
    SQLiteDatabase database = getWritableDatabase();

    openCount++;

    return database;
  }

  /**
   * SQLiteOpenHelper calls this only for a file without a schema version, creating all four tables
   * and their indexes in one pass.
   */
  @Override
  public void onCreate(SQLiteDatabase db)
  {
    db.execSQL("CREATE TABLE map_object (map_object_id LONG PRIMARY KEY, "
                 + "type INTEGER, "
                 + "title TEXT, "
                 + "location_timestamp DATETIME, "
                 + "location_valid INTEGER, "
                 + "location_long FLOAT, "
                 + "location_lat FLOAT, "
                 + "location_altitude FLOAT, "
                 + "last_modification DATETIME, "
                 + "last_modifier TEXT, "
                 + "tag TEXT, "
                 + "alert_timestmap DATETIME, "
                 + "operation_state INTEGER, "
                 + "visible INTEGER DEFAULT 1, "
                 + "response_state INTEGER, "
                 + "attributes TEXT, "
                 + "system_values TEXT, "
                 + "show_feed INTEGER,"
                 + "response_sync_failed INTEGER,"
                 + "arrival_time TEXT,"
                 + "documents TEXT,"
                 + "pictures TEXT,"
                 + "show_response_details INTEGER,"
                 + "show_responses INTEGER" + ");");
    db.execSQL("CREATE UNIQUE INDEX map_object_idx ON map_object(map_object_id);");
    db.execSQL("CREATE INDEX map_object_type_idx ON map_object(type);");
    db.execSQL("CREATE INDEX map_object_pos_idx ON map_object(location_long, location_lat);");

    db.execSQL("CREATE INDEX map_object_type_pos_idx ON map_object(type, location_long, location_lat);");

    // token_table is created only here; neither upgrade path creates or drops it.
    db.execSQL("CREATE TABLE token_table (token TEXT PRIMARY KEY, "
                 + "name TEXT, "
                 + "token_valid_from DATETIME, "
                 + "token_valid_until DATETIME );");
    db.execSQL("CREATE UNIQUE INDEX token_idx ON token_table(token);");

    db.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY, "
                 + "f_map_object_id INTEGER, "
                 + "timestamp INTEGER, "
                 + "author TEXT, "
                 + "message TEXT, "
                 + "attachment TEXT,"
                 + "last_updated INTEGER,"
                 + "type INTEGER,"
                 + "seen INTEGER,"
                 + "upload_status INTEGER);");

    db.execSQL("CREATE INDEX feed_sort ON feed(f_map_object_id, timestamp);");

    db.execSQL("CREATE TABLE contact (_id INTEGER PRIMARY KEY,  CONTACT TEXT);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // Because oldVersion is a single value, at most one branch below runs. Example: upgrading from
    // 17 to 22 matches only the 17 branch, so migrateMapObjectAndFeed runs once. Upgrading from 10
    // drops and recreates everything through dropTables and createOldTables.
    if (oldVersion <= 13 && newVersion > 13) {
      dropTables(db);
      createOldTables(db);
    }

    // Versions 14 to 21 all take the same migration, which keeps contact rows while map_object and
    // feed are emptied.
    if (oldVersion == 14 && newVersion > 14) {
      migrateMapObjectAndFeed(db);
    }

    if (oldVersion == 15 && newVersion > 15) {
      migrateMapObjectAndFeed(db);
    }

    if (oldVersion == 16 && newVersion > 16) {
      migrateMapObjectAndFeed(db);
    }

    if (oldVersion == 17 && newVersion > 17) {
      migrateMapObjectAndFeed(db);
    }

    if (oldVersion == 18 && newVersion > 18) {
      migrateMapObjectAndFeed(db);
    }

    if (oldVersion == 19 && newVersion > 19) {
      migrateMapObjectAndFeed(db);
    }

    if (oldVersion == 20 && newVersion > 20) {
      migrateMapObjectAndFeed(db);
    }

    if (oldVersion == 21 && newVersion > 21) {
      migrateMapObjectAndFeed(db);
    }
  }
}
