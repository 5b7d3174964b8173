package at.gallavel.emerec.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.feed.detail.DocumentActivity;
import at.gallavel.emerec.feed.feed.VideoViewActivity;
import at.gallavel.emerec.feed.feed.image.ImageActivity;
import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.AppConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final Server server = FeedFixture.start("anna@example.org");

    @After
    public void stop() {
        server.stop();
    }

    private long calls(String call) {
        return server.calls().stream().filter(c -> c.startsWith(call)).count();
    }

    @Test
    public void objectDetailLoadsAndStoresTheObject() {
        Activity activity = Robolectric.buildActivity(ObjectDetailActivity.class,
                new Intent(context, ObjectDetailActivity.class).putExtra("EXTRA_OBJECT_ID", 202L)).setup().get();
        TextView description = activity.findViewById(R.id.description);
        Backend.waitFor(() -> description.getVisibility() == View.VISIBLE);
        assertEquals("Main entrance on the square", description.getText().toString());
        Backend.waitFor(() -> "Town hall".equals(FeedFixture.column(202, "title")));
    }

    @Test
    public void aStoredObjectWithoutAttributesIsRequestedOnce() {
        server.changeObject(202, o -> o.remove("att"));
        JsonObject json = server.object(202);
        json.addProperty("m", 1);
        MapObjectDao dao = new MapObjectDao(context);
        dao.open();
        dao.upsertAll(Collections.singletonList(new Gson().fromJson(json, OperationItem.class)));
        dao.clear();
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(s -> io);
        Activity activity = Robolectric.buildActivity(ObjectDetailActivity.class,
                new Intent(context, ObjectDetailActivity.class).putExtra("EXTRA_OBJECT_ID", 202L)).setup().get();
        TextView address = activity.findViewById(R.id.address);
        // The stored row is bound while the screen's own request is still held.
        Backend.waitFor(() -> "Town hall".equals(address.getText().toString()));
        io.triggerActions();
        RxJavaHooks.reset();
        assertEquals(1, calls("POST data/object "));
    }

    @Test
    public void navigationBeforeTheObjectLoadedDoesNothing() {
        Activity activity = Robolectric.buildActivity(ObjectDetailActivity.class,
                new Intent(context, ObjectDetailActivity.class).putExtra("EXTRA_OBJECT_ID", 999L)).setup().get();
        activity.findViewById(R.id.imageViewMapObjectStartNavigation).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void documentIsDownloadedOnceAndKept() {
        Intent intent = DocumentActivity.Companion.createIntent(context, "Floor plan.pdf", 11);
        Activity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        File cached = new File(context.getCacheDir(), "11.pdf");
        Backend.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE && cached.length() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.errorOverlay).getVisibility());
        Robolectric.buildActivity(DocumentActivity.class, intent).setup();
        assertEquals(1, calls("GET data/document/11"));
    }

    @Test
    public void pictureIsLoadedWithTheToken() {
        Activity activity = Robolectric.buildActivity(ImageActivity.class,
                ImageActivity.createIntent(context, Uri.parse(AppConfig.getPictureUrl(context) + 21))).setup().get();
        Backend.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.errorView).getVisibility());
        assertEquals(1, calls("GET data/picture/21"));
    }

    @Test
    public void videoPlaysAndCloses() {
        Uri video = Uri.parse(server.apiUrl() + "data/feedEntry/31");
        Activity activity = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent(context, VideoViewActivity.class).setData(video)).setup().get();
        VideoView view = activity.findViewById(R.id.video_view);
        assertEquals(video.toString(), shadowOf(view).getVideoURIString());
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
