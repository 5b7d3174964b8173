package at.gallavel.emerec.mobile.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import at.gallavel.emerec.mobile.model.AccountInfo;
import at.gallavel.emerec.mobile.model2.FeedMessage;
import at.gallavel.emerec.mobile.model2.MediaAttachment;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores feed messages through the content provider at FEED_URI, one row per message id.
 */
public class FeedStore
{
  public static final  Uri              FEED_URI          = Uri.parse("content://at.gallavel.emerec.mobile.provider/feed");
  private final        Gson             gson              = new Gson();
  private final        Context          context;

  public FeedStore(Context context)
  {
    this.context = context;
  }

  private int deleteStaleFeedEntries(final long mapObjectId, final ContentResolver resolver, final long lastUpdated)
  {
    // Rows with status 1 or 2 are never removed here. They survive replaceFeed even when the new
    // list omits them.
    final String deleteWhere = "f_map_object_id=? AND last_updated<? AND upload_status!= 1 AND upload_status!= 2";
    final String[] deleteWhereArgs = {String.valueOf(mapObjectId), String.valueOf(lastUpdated)};

    return resolver.delete(FeedStore.FEED_URI, deleteWhere, deleteWhereArgs);
  }

  /**
   * Marks the message as written by the current account at the current time. When the attachment
   * has a content URL, that URL also becomes the preview URL.
   */
  private void saveFeedEntry(Context context, FeedMessage message, long mapObjectId, final int uploadStatus )
  {

    AccountInfo author = new AccountInfo();
    author.setAccountId(AppPreferences.getAccountId(context));
    author.setTitle(AppPreferences.getDisplayName(context));
    author.setDeviceId(AppPreferences.getDeviceId(context));

    message.setAuthor(author);
    message.setTimestamp(System.currentTimeMillis());
    if(message.getAttachment() != null && message.getAttachment().getContentUrl() != null)
      message.getAttachment().setPreviewUrl(message.getAttachment().getContentUrl());

    final List<FeedMessage> feedMessages = new ArrayList<>();
    feedMessages.add(message);
    ContentResolver resolver = this.context.getContentResolver();
    upsertFeedEntries(System.currentTimeMillis(), mapObjectId, feedMessages, resolver, uploadStatus);
  }

  /**
   * Stores a set of messages in the database.
   *
   * @param lastUpdated Time messages are updated
   * @param mapObjectId Id of the map object message belongs to
   * @param messages    The list of messages themselves
   * @param resolver    Content resolver object to make DB inserts and updates.
   */
  private void upsertFeedEntries(final long lastUpdated, final long mapObjectId, @NonNull final List<FeedMessage> messages,
                                 final ContentResolver resolver, final int uploadStatus)
  {
    // Each entry gets its own ContentValues, so a key not put for it (seen, last_updated,
    // timestamp) leaves the stored value as it is.
    for (final FeedMessage entry : messages) {
      final ContentValues values = new ContentValues();
      values.put("_id", entry.getId());
      values.put("f_map_object_id", mapObjectId);
      values.put("message", entry.getMessage());
      values.put("author", gson.toJson(entry.getAuthor()));
      // Rows with status 2 keep their stored last_updated and timestamp when updated. A new row
      // gets both when it is inserted.
      if(uploadStatus != 2)
      {
        values.put("last_updated", lastUpdated);
        values.put("timestamp", entry.getTimestamp());

      }

      final MediaAttachment attachment = entry.getAttachment();

      values.put("attachment", gson.toJson(attachment));
      // Rows without an attachment get type 0 and the JSON text of null.
      values.put("type", attachment != null ? attachment.getType() : 0);
      values.put("upload_status", uploadStatus );
      // own messages are marked as seen
      if(entry.getAuthor() != null && entry.getAuthor().getAccountId() != null && entry.getAuthor().getAccountId().equals(AppPreferences.getAccountId(context)))
        values.put("seen", 1);
      final String updateWhere = "_id=?";
      final String[] updateArgs = {String.valueOf(entry.getId())};

      // Updates by _id first and inserts only when no row matched, so a repeated id replaces the
      // row instead of duplicating it.
      int updates = resolver.update(FeedStore.FEED_URI, values, updateWhere, updateArgs);//first we attempt to update
      if (updates < 1) {
        values.put("last_updated", lastUpdated);
        values.put("timestamp", entry.getTimestamp());
        resolver.insert(FeedStore.FEED_URI, values);//if this entry is not present in the db table
      }
    }
  }

  public FeedMessage cursorToFeedEntry(Cursor cursor)
  {
    // Columns are looked up by name, so the cursor must include them. getFeedEntries passes a null
    // projection to get every column.
    final String authorStr = cursor.getString(cursor.getColumnIndex("author"));
    final AccountInfo author = gson.fromJson(authorStr, AccountInfo.class);
    final String attachmentStr = cursor.getString(cursor.getColumnIndex("attachment"));
    final MediaAttachment attachment = gson.fromJson(attachmentStr, MediaAttachment.class);
    final FeedMessage entry = new FeedMessage();

    entry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
    entry.setMessage(cursor.getString(cursor.getColumnIndex("message")));
    entry.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
    entry.setAuthor(author);
    entry.setAttachment(attachment);

    return entry;
  }

  /**
   * Deletes all feed entries.
   */
  public void deleteAll()
  {
    context.getContentResolver().delete(FeedStore.FEED_URI, null, null);
  }

  /**
   * Fetches the feed entries of a map object that have upload status 2.
   *
   * @param mapObjectId ID of the map object whose messages are to be fetched
   * @param resolver    ContentResolver to use
   * @return An array of the message objects
   */
  public ArrayList<FeedMessage> getFeedEntries(final ContentResolver resolver, final long mapObjectId)
  {
    ArrayList<FeedMessage> entries = new ArrayList<>();
    final String[] columns = null;
    final String where = "f_map_object_id=? AND upload_status=?";
    final String[] args = {String.valueOf(mapObjectId), String.valueOf(2)};
    final String sort = null;

    Cursor cursor = resolver.query(FeedStore.FEED_URI, columns, where, args, sort);

    if (cursor != null) {
      while (cursor.moveToNext()) {
        entries.add(cursorToFeedEntry(cursor));
      }
      cursor.close();
    }

    return entries;
  }

  /**
   * Used to replace the old set of feed entries of a map object with the new set.
   *
   * @param mapObjectId ID of the map object whose feed entries to replace
   * @param messages    The list of new messages to store
   */

  public void replaceFeed(long mapObjectId, @NonNull List<FeedMessage> messages)
  {
    final ContentResolver resolver = context.getContentResolver();
    final long lastUpdated = System.currentTimeMillis();

    // The upsert must come before the delete. Written rows get last_updated equal to lastUpdated,
    // and the delete removes only strictly older rows. With lastUpdated 1000, a row just written
    // at 1000 stays, while one from an earlier replace at 900 is removed.
    upsertFeedEntries(lastUpdated, mapObjectId, messages, resolver, 0);
    deleteStaleFeedEntries(mapObjectId, resolver, lastUpdated);
  }

  public void saveFeedEntryAsync(FeedMessage message, Context context, final int uploadStatus, long mapObjectId)
  {
    // Each call starts its own thread, so saves made close together may finish in any order.
    new Thread(()-> saveFeedEntry(context, message, mapObjectId, uploadStatus)).start();
  }

}
