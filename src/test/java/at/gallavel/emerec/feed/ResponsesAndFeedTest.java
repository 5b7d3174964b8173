package at.gallavel.emerec.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import at.gallavel.emerec.feed.attendance.ResponseOverviewFragment;
import at.gallavel.emerec.feed.detail.OperationDetailFragment;
import at.gallavel.emerec.feed.feed.FeedFragment;
import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.database.FeedStore;
import at.gallavel.emerec.mobile.model2.FeedMessage;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.service.UploadFeedEntryService;

import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ResponsesAndFeedTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private Server server;

    @After
    public void stop() {
        server.stop();
    }

    /** Opens the operation on its second tab, as the account signed in. */
    private FragmentActivity openSecondTab(String email) {
        server = FeedFixture.start(email);
        FragmentActivity activity = Robolectric.buildActivity(OperationDetailActivity.class,
                OperationDetailActivity.Companion.createIntent(context, FeedFixture.storeOperation(server))).setup().get();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.requireView();
        throw new AssertionError("no " + type);
    }

    @Test
    public void responsesAreCountedAndListed() {
        AppPreferences.setShowUserResponsesDetail(context, true);
        FragmentActivity activity = openSecondTab("anna@example.org");
        View tab = page(activity, ResponseOverviewFragment.class);
        TextView accepted = tab.findViewById(R.id.responses_accepted);
        Backend.waitFor(() -> "0".equals(accepted.getText().toString()));

        page(activity, OperationDetailFragment.class).findViewById(R.id.response_accept).performClick();
        Backend.waitFor(() -> "1".equals(accepted.getText().toString()));
        RecyclerView list = tab.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void withoutPermissionTheResponsesStayHidden() {
        AppPreferences.setShowUserResponsesDetail(context, true);
        View tab = page(openSecondTab("carla@example.org"), ResponseOverviewFragment.class);
        Backend.waitFor(() -> tab.findViewById(R.id.error_permission).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.findViewById(R.id.responses_content).getVisibility());
    }

    /** Starts the upload services the screen asked for and lets their delayed uploads begin. */
    private void runUploads() {
        Intent start;
        while ((start = shadowOf((android.app.Application) context).getNextStartedService()) != null)
            if (start.getComponent().getClassName().equals(UploadFeedEntryService.class.getName()))
                Robolectric.buildService(UploadFeedEntryService.class, start).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aWrittenMessageIsSentAndListed() {
        AppPreferences.setShowFeedPermission(context, true);
        View feed = page(openSecondTab("anna@example.org"), FeedFragment.class);
        ((EditText) feed.findViewById(R.id.input_note)).setText("On our way");
        feed.findViewById(R.id.action_send).performClick();
        runUploads();
        Backend.waitFor(() -> server.feed(FeedFixture.OPERATION).toString().contains("On our way"));
        RecyclerView list = feed.findViewById(R.id.feed_content);
        Backend.waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void aPhotoIsAttachedAndUploaded() throws Exception {
        AppPreferences.setShowFeedPermission(context, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        FragmentActivity activity = openSecondTab("anna@example.org");
        page(activity, FeedFragment.class).findViewById(R.id.take_picture).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        try (FileOutputStream out = new FileOutputStream(AppPreferences.getMediaPath(context))) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        runUploads();
        Backend.waitFor(() -> server.feed(FeedFixture.OPERATION).toString().contains("contentUrl"));
        JsonObject entry = server.feed(FeedFixture.OPERATION).get(0).getAsJsonObject();
        assertEquals(1, entry.getAsJsonObject("attachment").get("type").getAsInt());
    }

    @Test
    public void anOwnEntryIsDeletedOnTheServerAndHere() {
        AppPreferences.setShowFeedPermission(context, true);
        View feed = page(openSecondTab("anna@example.org"), FeedFragment.class);
        String guid = server.account("anna@example.org").guid;
        server.changeObject(FeedFixture.OPERATION, op -> op.getAsJsonArray("feed").add(new com.google.gson.JsonParser().parse(
                "{\"id\":7,\"message\":\"Mine\",\"timestamp\":1,\"user\":{\"accountId\":\"" + guid + "\"}}")));
        FeedFixture.storeOperation(server);
        RecyclerView list = feed.findViewById(R.id.feed_content);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.action_delete).performClick();
        Backend.waitFor(() -> server.feed(FeedFixture.OPERATION).size() == 0 && list.getAdapter().getItemCount() == 0);
    }

    /** Stores an own entry with the given upload status and returns its row, laid out. */
    private View ownEntry(View feed, String message, int uploadStatus) {
        FeedMessage entry = new FeedMessage();
        entry.setId(9L);
        entry.setMessage(message);
        new FeedStore(context).saveFeedEntryAsync(entry, context, uploadStatus, FeedFixture.OPERATION);
        RecyclerView list = feed.findViewById(R.id.feed_content);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(0);
    }

    @Test
    public void retrySendsAFailedEntryAgain() {
        AppPreferences.setShowFeedPermission(context, true);
        View feed = page(openSecondTab("anna@example.org"), FeedFragment.class);
        ownEntry(feed, "Retry me", 2).findViewById(R.id.action_upload).performClick();
        runUploads();
        Backend.waitFor(() -> server.feed(FeedFixture.OPERATION).toString().contains("Retry me"));
    }

    @Test
    public void cancelRemovesAPendingEntry() {
        AppPreferences.setShowFeedPermission(context, true);
        View feed = page(openSecondTab("anna@example.org"), FeedFragment.class);
        View row = ownEntry(feed, "Pending", 1);
        row.findViewById(R.id.upload_progress).performClick();
        Intent cancel;
        do cancel = shadowOf((android.app.Application) context).getNextStartedService();
        while (!"ACTION_CANCEL_UPLOAD".equals(cancel.getAction()));
        assertEquals(9L, cancel.getLongExtra("EXTRA_FEED_ENTRY_ID", -1));
        row.findViewById(R.id.action_delete).performClick();
        RecyclerView list = feed.findViewById(R.id.feed_content);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void anEntryCancelledBeforeItsUploadStartsIsNotSent() {
        AppPreferences.setShowFeedPermission(context, true);
        View feed = page(openSecondTab("anna@example.org"), FeedFragment.class);
        ((EditText) feed.findViewById(R.id.input_note)).setText("Never mind");
        feed.findViewById(R.id.action_send).performClick();
        Intent intent;
        do intent = shadowOf((android.app.Application) context).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(UploadFeedEntryService.class.getName()));
        ServiceController<UploadFeedEntryService> upload =
                Robolectric.buildService(UploadFeedEntryService.class, intent).create().startCommand(0, 1);
        RecyclerView list = feed.findViewById(R.id.feed_content);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.upload_progress).performClick();
        do intent = shadowOf((android.app.Application) context).getNextStartedService();
        while (!"ACTION_CANCEL_UPLOAD".equals(intent.getAction()));
        upload.withIntent(intent).startCommand(0, 2);

        // The delayed upload's turn, with its request made at once.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        RxJavaHooks.reset();
        assertFalse(server.feed(FeedFixture.OPERATION).toString().contains("Never mind"));
    }
}
