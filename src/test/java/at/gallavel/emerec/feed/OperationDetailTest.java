/*
 * Robolectric tests of the operation detail screen. JUnit builds a new instance for each test, so
 * the field initialisers start the backend as anna and store operation 101 before every test, and
 * @After stops the server. The tests cover tabs by permission with the feed badge, showing and
 * refreshing the details, documents and pictures, a single request for missing attributes,
 * answering and storing a response, a failed send and its resend, and an answer from a
 * notification through ResponseService. open builds a fresh activity on each call, so a test can
 * reopen the screen after changing preferences.
 */
package at.gallavel.emerec.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.feed.detail.DocumentActivity;
import at.gallavel.emerec.feed.feed.BadgeLayerDrawable;
import at.gallavel.emerec.feed.feed.image.ImageActivity;
import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.database.FeedStore;
import at.gallavel.emerec.mobile.model.ResponseState;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.StartupSync;
import at.gallavel.emerec.mobile.service.ResponseService;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class OperationDetailTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private Server server = FeedFixture.start("anna@example.org");
    /**
     * Relies on the server field above already being set, so the order of these fields matters.
     */
    private final OperationItem operation = FeedFixture.storeOperation(server);

    @After
    public void stop() {
        server.stop();
    }

    private Activity open() {
        return Robolectric.buildActivity(OperationDetailActivity.class,
                OperationDetailActivity.Companion.createIntent(context, operation)).setup().get();
    }

    private JsonObject myResponse() {
        // Responses are keyed by account id; the value is null until anna has answered.
        return server.responses(FeedFixture.OPERATION).get(server.account("anna@example.org").id);
    }

    @Test
    public void tabsFollowPermissionsAndFeedTabHasBadge() {
        // An unseen feed row for operation 101 is inserted directly, so the feed tab has something
        // to badge.
        ContentValues unseen = new ContentValues();
        unseen.put("_id", 1);
        unseen.put("f_map_object_id", FeedFixture.OPERATION);
        context.getContentResolver().insert(FeedStore.FEED_URI, unseen);
        TabLayout tabs = open().findViewById(R.id.tab_layout);
        // Without the feed and response permissions there is a single tab, and the tab strip is
        // hidden.
        assertEquals(1, tabs.getTabCount());
        assertEquals(View.GONE, tabs.getVisibility());

        AppPreferences.setShowFeedPermission(context, true);
        AppPreferences.setShowUserResponsesDetail(context, true);
        tabs = open().findViewById(R.id.tab_layout);
        // With both permissions there are three tabs, and the third tab's icon is the badge
        // drawable.
        assertEquals(3, tabs.getTabCount());
        assertTrue(tabs.getTabAt(2).getIcon() instanceof BadgeLayerDrawable);
    }

    @Test
    public void detailsShowTheOperationAndRefreshStoresIt() {
        Activity activity = open();
        // The stored row had its attributes removed, so "Caller" only appears once the screen has
        // fetched and stored them; String.valueOf turns a null column into "null", so contains
        // cannot throw.
        Backend.waitFor(() -> String.valueOf(FeedFixture.column(FeedFixture.OPERATION, "attributes")).contains("Caller"));
        assertEquals("Main Street 5, Lakeside", ((TextView) activity.findViewById(R.id.address)).getText().toString());
        ViewGroup attributes = activity.findViewById(R.id.attributes);
        Backend.waitFor(() -> attributes.getChildCount() == 1);

        // The title changes on the server only; the pull must fetch it, and the test waits until
        // the stored row holds the new value.
        server.changeObject(FeedFixture.OPERATION, o -> o.addProperty("ti", "Main Street 7, Lakeside"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        FeedFixture.pull(swipe);
        Backend.waitFor(() -> "Main Street 7, Lakeside".equals(FeedFixture.stored().getTi()));

        ((ViewGroup) activity.findViewById(R.id.documents)).getChildAt(0).performClick();
        Intent document = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), document.getComponent().getClassName());
        // The first document opens DocumentActivity with its id, 11, under "id".
        assertEquals(11, document.getLongExtra("id", -1));

        RecyclerView pictures = activity.findViewById(R.id.imageRecyclerView);
        // Measuring with 0, the unspecified spec, and laying out creates the holder for position
        // 0.
        pictures.measure(0, 0);
        pictures.layout(0, 0, 1000, 1000);
        pictures.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent image = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getData().toString().endsWith("/data/picture/21"));
    }

    @Test
    public void anOperationWithoutAttributesIsRequestedOnce() {
        // The server copy also loses its attributes, so the stored row cannot be completed by its
        // reply.
        server.changeObject(FeedFixture.OPERATION, o -> o.remove("att"));
        TestScheduler io = new TestScheduler();
        // Holding io keeps the first request pending while the stored row is bound.
        RxJavaHooks.setOnIOScheduler(s -> io);
        TextView address = open().findViewById(R.id.address);
        // The stored row, without attributes, is bound while the first request is still held.
        Backend.waitFor(() -> "Main Street 5, Lakeside".equals(address.getText().toString()));
        // The hooks are reset once the queue has run, and exactly one "POST data/object " call
        // must have been recorded.
        io.triggerActions();
        RxJavaHooks.reset();
        assertEquals(1, server.calls().stream().filter(c -> c.startsWith("POST data/object ")).count());
    }

    @Test
    public void respondingStoresAndSendsTheState() {
        Activity activity = open();
        activity.findViewById(R.id.response_accept).performClick();
        // The state is stored locally at once, before the server has answered, which is why this
        // check does not wait.
        assertEquals(ResponseState.COMING, FeedFixture.stored().responseState());
        Backend.waitFor(() -> myResponse() != null);
        assertEquals(ResponseState.COMING.ordinal(), myResponse().get("responseState").getAsInt());

        activity.findViewById(R.id.datePicker_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.time_picker)).setValue(3);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Backend.waitFor(() -> myResponse().get("responseState").getAsInt() == ResponseState.COMING_LATER.ordinal());
        long eta = myResponse().get("estimatedArrival").getAsLong() - System.currentTimeMillis();
        assertTrue(eta > 14 * 60000 && eta <= 15 * 60000);
    }

    @Test
    public void failedResponseIsMarkedAndResentLater() {
        Activity activity = open();
        // With the server down, the reject is still stored as NOT_COMING and the row is flagged as
        // a failed sync.
        server.stop();
        activity.findViewById(R.id.response_reject).performClick();
        Backend.waitFor(() -> Boolean.TRUE.equals(FeedFixture.stored().getResponseSyncFailed()));
        assertEquals(ResponseState.NOT_COMING, FeedFixture.stored().responseState());

        // A new server for the same account receives the pending state through
        // resendPendingResponses.
        server = FeedFixture.start("anna@example.org");
        StartupSync.instance.resendPendingResponses(context);
        Backend.waitFor(() -> myResponse() != null);
        assertEquals(ResponseState.NOT_COMING.ordinal(), myResponse().get("responseState").getAsInt());
    }

    @Test
    public void alertNotificationAnswerGoesThroughResponseService() {
        // The answer is sent to ResponseService with the operation id and state as extras, then
        // started with flags 0 and start id 1.
        Intent answer = new Intent(context, ResponseService.class)
                .putExtra("EXTRA_OPERATION_ID", FeedFixture.OPERATION).putExtra("EXTRA_RESPONSE_STATE", ResponseState.COMING);
        Robolectric.buildService(ResponseService.class, answer).create().startCommand(0, 1);
        Backend.waitFor(() -> myResponse() != null && FeedFixture.stored().responseState() == ResponseState.COMING);
        assertEquals(ResponseState.COMING.ordinal(), myResponse().get("responseState").getAsInt());
    }
}
