/*
 * Stores contacts as Gson JSON in the contact table, one row per contact keyed by its id. The
 * database field stays null until open() borrows the shared writable database from the helper, so
 * open() must come before getContacts and saveContacts. close() hands the database back so the
 * helper can close it once no other user holds it.
 */
package at.gallavel.emerec.mobile.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import at.gallavel.emerec.mobile.model2.ContactInfo;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ContactStore
{
  private static final Uri    CONTACT_URI = Uri.parse("content://at.gallavel.emerec.mobile.provider/contact");
  private final        Gson   gson        = new Gson();
  private              DbHelper       dbHelper;
  private              SQLiteDatabase database;

  public ContactStore(final Context context)
  {
    super();
    // The helper's open count is shared, so every open() here needs a matching close().
    dbHelper = DatabaseHelper.getInstance(context);
  }

  private void insertContact(final ContactInfo contactInfo)
  {
    try {
      final ContentValues values = new ContentValues();

      values.put("_id", contactInfo.getId());
      values.put("CONTACT", gson.toJson(contactInfo));

      database.insert("contact", null, values);
    }
    catch (Exception e) {
      database.isOpen();
    }
  }

  public void close()
  {
    dbHelper.releaseDatabase(database);
  }

  public ArrayList<ContactInfo> getContacts()
  {
    final ArrayList<ContactInfo> contactRows = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = database.query("contact",
                              new String[]{"CONTACT"}, null, null, null, null, null);

      // On an empty table the cursor is already after the last row, so the list stays empty. Any
      // exception, including JSON that fails to parse, ends the loop and the rows read so far are
      // returned.
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        contactRows.add(gson.fromJson(cursor.getString(0), ContactInfo.class));
        cursor.moveToNext();
      }
    }
    catch (Exception ignored) {
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return contactRows;
  }

  public void saveContacts(@NonNull final List<ContactInfo> contacts)
  {
    final ContentValues values = new ContentValues();

    // Every row is deleted first, so the table ends up matching the given list; an empty list
    // leaves it empty.
    database.execSQL("DELETE FROM contact");

    for (final ContactInfo contact : contacts) {
      values.put("_id", contact.getId());
      values.put("CONTACT", gson.toJson(contact));

      insertContact(contact);
    }
  }

  public void open()
  {
    database = dbHelper.getDatabase();
  }
}
