/*
 * Robolectric tests of the alert-group picker. The first test opens the picker from the dispatcher
 * form, narrows the list with a query, selects a row and confirms it. It then hands the picker's
 * result back to the form and removes the added group there. The second test points the app at a
 * MockWebServer whose first reply is a 500 and whose second is a one-group list, then checks the
 * error panel and the retry.
 */
package at.gallavel.emerec.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertGroupSelectionActivityTest extends DispatcherTestBase {

    @Test
    public void picksGroupsFoundByTheQueryAndTheFormCanRemoveThem() throws Exception {
        DispatcherActivity dispatcher = launchDispatcher();
        dispatcher.findViewById(R.id.action_add_alert_groups).performClick();
        // The picker is started with the exact intent the form launched for a result, so it gets
        // the form's extras, and receiveResult below can match this same intent.
        android.content.Intent pick = shadowOf(dispatcher).getNextStartedActivityForResult().intent;
        AlertGroupSelectionActivity activity = Robolectric.buildActivity(AlertGroupSelectionActivity.class, pick).setup().get();
        idle();
        RecyclerView list = activity.findViewById(ViewIds.recycler_view);
        // With no query, the list shows both groups the backend offers.
        assertEquals(2, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(ViewIds.input_query)).setText("breath");
        // The query is applied after setText returns, so the count is polled until it reaches the
        // expected value before the assertion reads it.
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        Button confirm = activity.findViewById(ViewIds.action_confirm);
        // Confirm stays disabled until a row is selected; after one selection its label counts the
        // groups, "Add 1 group".
        assertFalse(confirm.isEnabled());
        tapRow(list, 0);
        assertTrue(confirm.isEnabled());
        assertEquals("Add 1 group", confirm.getText().toString());
        confirm.performClick();

        // The picker returns its choice as a parcelable list under "groups"; the single match for
        // "breath" is group 2.
        List<AlertGroupInfo> groups = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("groups");
        assertEquals(new AlertGroupInfo(2, "Breathing apparatus"), groups.get(0));
        shadowOf(dispatcher).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        idle();
        LinearLayout rows = dispatcher.findViewById(R.id.alert_groups);
        assertEquals("Breathing apparatus", ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getText().toString());
        rows.getChildAt(0).findViewById(R.id.action_remove).performClick();
        idle();
        // Removing the only row leaves the container with no children.
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void aFailedLoadShowsTheErrorPanelAndRetryLoadsAgain() throws Exception {
        MockWebServer failing = new MockWebServer();
        // Replies are handed out in queue order: the first load gets the 500, and the retry gets
        // the body with group 7.
        failing.enqueue(new MockResponse().setResponseCode(500));
        failing.enqueue(new MockResponse().setBody("[{\"id\":7,\"name\":\"Drivers\"}]"));
        failing.start();
        // The endpoint preference must be written before the activity is built, because the first
        // load starts during setup.
        context.getSharedPreferences("emerec_preferences", 0).edit()
                .putString("base_endpoint_url", failing.url("/api/mobile/v3/").toString()).commit();
        AlertGroupSelectionActivity activity = Robolectric.buildActivity(AlertGroupSelectionActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.content_error).getVisibility());

        activity.findViewById(ViewIds.action_retry).performClick();
        idle();
        // After a successful retry, the error panel is hidden and the list holds the one returned
        // group.
        assertEquals(View.GONE, activity.findViewById(ViewIds.content_error).getVisibility());
        assertEquals(1, ((RecyclerView) activity.findViewById(ViewIds.recycler_view)).getAdapter().getItemCount());
        failing.shutdown();
    }
}
