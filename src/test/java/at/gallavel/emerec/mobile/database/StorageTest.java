/*
 * Exercises the app's local storage under Robolectric: the content provider reached through the
 * shared ContentResolver, MapObjectDao, FeedStore and ContactStore. The static builders create
 * feed rows, operation items and feed messages with controlled ids and times. feedOf reads one
 * operation's feed messages back in _id order, so tests can compare plain string lists. Each test
 * writes through one layer and then checks the result through the provider or through the store's
 * own read methods.
 */
package at.gallavel.emerec.mobile.database;

import static at.gallavel.emerec.mobile.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.mobile.model.AccountInfo;
import at.gallavel.emerec.mobile.model.GeoLocation;
import at.gallavel.emerec.mobile.model2.ContactInfo;
import at.gallavel.emerec.mobile.model2.FeedMessage;
import at.gallavel.emerec.mobile.model2.ModificationType;
import at.gallavel.emerec.mobile.model2.ObjectType;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Root of every provider URI used here; the tests append a table name, optionally followed by
     * a row id (feed/2) or a column name (feed/f_map_object_id).
     */
    private static final String BASE = "content://at.gallavel.emerec.mobile.provider/";
    /**
     * Taken from the Robolectric application context; every direct provider call in the tests goes
     * through this resolver.
     */
    private final ContentResolver resolver = ApplicationProvider.getApplicationContext().getContentResolver();

    /**
     * Sets _id explicitly so later steps can address rows as feed/<id> and sort by it.
     */
    private static ContentValues feedRow(long id, long mapObject, String message) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("f_map_object_id", mapObject);
        v.put("message", message);
        return v;
    }

    /**
     * The modified time goes to both setT and setA, and m's ordinal goes to setM, so a test varies
     * only id, title, time and MODIFIED versus DELETED. The location is the same for every item.
     */
    private static OperationItem operation(long id, String title, long modified, ModificationType m) {
        OperationItem item = new OperationItem();
        item.setId(id);
        item.setTy(ObjectType.OPERATION_OBJECT.ordinal());
        item.setTi(title);
        item.setT(modified);
        item.setA(modified);
        item.setM(m.ordinal());
        GeoLocation l = new GeoLocation();
        l.setX(14.3);
        l.setY(48.3);
        l.setV(true);
        item.setL(l);
        return item;
    }

    /**
     * The id doubles as the timestamp, so larger ids give later messages.
     */
    private static FeedMessage message(long id, String text) {
        FeedMessage m = new FeedMessage();
        m.setId(id);
        m.setMessage(text);
        m.setTimestamp(id);
        return m;
    }

    /**
     * Binds the operation id as a selection argument and orders by _id; returns an empty list when
     * the operation has no feed rows.
     */
    private List<String> feedOf(long operation) {
        List<String> messages = new ArrayList<>();
        try (Cursor c = resolver.query(FeedStore.FEED_URI, new String[]{"message"}, "f_map_object_id=?",
                new String[]{"" + operation}, "_id")) {
            while (c.moveToNext()) messages.add(c.getString(0));
        }
        return messages;
    }

    @Test
    public void providerAnswersEveryOperation() throws Exception {
        Uri feed = Uri.parse(BASE + "feed");
        resolver.insert(feed, feedRow(1, 7, "one"));
        // bulkInsert reports how many rows it inserted, here the two rows in the array.
        assertEquals(2, resolver.bulkInsert(feed, new ContentValues[]{feedRow(2, 7, "two"), feedRow(3, 8, "three")}));

        // A row URI selects by _id without any selection string.
        try (Cursor c = resolver.query(Uri.parse(BASE + "feed/2"), new String[]{"message"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("two", c.getString(0));
        }
        // A column-name path returns one row per distinct value: rows for objects 7, 7 and 8 give
        // a count of 2.
        try (Cursor c = resolver.query(Uri.parse(BASE + "feed/f_map_object_id"), new String[]{"f_map_object_id"}, null, null, null)) {
            assertEquals(2, c.getCount());
        }

        ContentValues changed = new ContentValues();
        changed.put("message", "ONE");
        // Updating through the row URI touches only row 1, so the reported count is 1.
        assertEquals(1, resolver.update(Uri.parse(BASE + "feed/1"), changed, null, null));
        // Only row 3 belongs to object 8, so exactly one row is deleted.
        assertEquals(1, resolver.delete(feed, "f_map_object_id=?", new String[]{"8"}));

        // The batch inserts row 4 and deletes row 2. With row 3 already gone, only rows 1 ("ONE")
        // and 4 remain, in that _id order.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(feed).withValues(feedRow(4, 9, "four")).build());
        batch.add(ContentProviderOperation.newDelete(Uri.parse(BASE + "feed/2")).build());
        resolver.applyBatch("at.gallavel.emerec.mobile.provider", batch);

        try (Cursor c = resolver.query(feed, new String[]{"message"}, null, null, "_id")) {
            List<String> left = new ArrayList<>();
            while (c.moveToNext()) left.add(c.getString(0));
            assertEquals(Arrays.asList("ONE", "four"), left);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void providerRejectsRowUrisOfTablesWithoutKey() {
        // A row-id URI on the contact table is refused with IllegalArgumentException instead of
        // returning a cursor.
        resolver.query(Uri.parse(BASE + "contact/1"), null, null, null, null);
    }

    @Test
    public void daoKeepsNewerRowsAndRemovesDeletedOnesWithTheirFeed() {
        MapObjectDao dao = new MapObjectDao(ApplicationProvider.getApplicationContext());
        dao.open();
        OperationItem fire = operation(1, "Fire", 2000, ModificationType.MODIFIED);
        // Item 1 is stored with time 2000 and item 2 with time 1000.
        dao.upsertAll(Arrays.asList(fire, operation(2, "Flood", 1000, ModificationType.MODIFIED)));
        // Gives operation 2 a feed, so the later deletion can be shown to remove the feed as well.
        new FeedStore(ApplicationProvider.getApplicationContext()).replaceFeed(2, Collections.singletonList(message(5, "hi")));

        // Time 1000 is older than the stored 2000, so this write is ignored and getTi still yields
        // "Fire".
        dao.upsertAll(Collections.singletonList(operation(1, "Old fire", 1000, ModificationType.MODIFIED)));
        assertEquals("Fire", dao.getOperation(1).getTi());
        // Time 3000 is newer, so this write replaces the stored item.
        dao.upsertAll(Collections.singletonList(operation(1, "Big fire", 3000, ModificationType.MODIFIED)));
        assertEquals("Big fire", dao.getOperation(1).getTi());

        assertEquals(1, dao.searchOperations("Flo", true).size());
        // Once item 2 is hidden, getOperations(false) leaves it out and getOperations(true) still
        // returns both items.
        dao.setVisible(2, false);
        assertEquals(1, dao.getOperations(false).size());
        assertEquals(2, dao.getOperations(true).size());

        // A DELETED item with a newer time removes the row and its feed messages; no DELETED row
        // stays behind.
        dao.upsertAll(Collections.singletonList(operation(2, "Flood", 4000, ModificationType.DELETED)));
        assertNull(dao.getOperation(2));
        assertEquals(Collections.emptyList(), feedOf(2));
        // Empties the DAO's table.
        dao.clear();
    }

    @Test
    public void feedStoreReplacesTheFeedOfAnOperation() {
        FeedStore store = new FeedStore(ApplicationProvider.getApplicationContext());
        store.replaceFeed(3, Arrays.asList(message(1, "a"), message(2, "b")));
        // The second call replaces the whole feed: message 1 disappears and message 2 now reads
        // "b2".
        store.replaceFeed(3, Collections.singletonList(message(2, "b2")));
        assertEquals(Collections.singletonList("b2"), feedOf(3));
    }

    @Test
    public void onlyTheUsersOwnFeedMessagesAreStoredAsSeen() {
        // The stored account id is what FeedStore compares message authors against.
        AppPreferences.setAccountId(ApplicationProvider.getApplicationContext(), "anna");
        AccountInfo anna = new AccountInfo(), ben = new AccountInfo();
        anna.setAccountId("anna");
        ben.setAccountId("ben");
        FeedMessage mine = message(1, "mine"), yours = message(2, "yours");
        mine.setAuthor(anna);
        yours.setAuthor(ben);
        new FeedStore(ApplicationProvider.getApplicationContext()).replaceFeed(4, Arrays.asList(mine, yours));
        // Unseen rows are those with seen unset or not 1; only the message by the other account
        // qualifies.
        try (Cursor c = resolver.query(FeedStore.FEED_URI, new String[]{"message"}, "f_map_object_id=4 AND (seen!=1 OR seen IS NULL)", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("yours", c.getString(0));
        }
    }

    @Test
    public void aFailedMessageSavedForTheFirstTimeKeepsItsTime() {
        FeedStore store = new FeedStore(ApplicationProvider.getApplicationContext());
        // The entry is written in the background, so the test polls until it is readable under key
        // 5 instead of asserting at once.
        store.saveFeedEntryAsync(message(7, "sent"), ApplicationProvider.getApplicationContext(), 2, 5);
        waitFor(() -> store.getFeedEntries(resolver, 5).size() == 1);
        assertTrue(store.getFeedEntries(resolver, 5).get(0).getTimestamp() > 0);
    }

    @Test
    public void contactStoreSavesAndReadsContacts() {
        // The store is opened before saving and closed only after reading the list back.
        ContactStore store = new ContactStore(ApplicationProvider.getApplicationContext());
        store.open();
        ContactInfo anna = new ContactInfo();
        anna.setId(1L);
        anna.setFirstname("Anna");
        store.saveContacts(Collections.singletonList(anna));
        List<ContactInfo> read = store.getContacts();
        store.close();
        assertEquals(1, read.size());
        assertEquals("Anna", read.get(0).getFirstname());
    }
}
