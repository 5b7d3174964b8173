/*
 * Drives OperationListActivity under Robolectric against a Backend server that holds two fresh
 * operations, checking row order, item clicks, the swipe-hide action and the sync requests. setUp
 * creates the operations, binds the real SynchronisationService so the activity's bind reaches it,
 * and builds the activity. Each test then polls through Backend.waitFor until rows appear or
 * server calls are recorded. Rows are read by asking the adapter for a new view, and server
 * traffic is counted by the prefix of each recorded call.
 */
package at.gallavel.emerec.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.feed.OperationDetailActivity;
import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.service.SynchronisationService;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class OperationListActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private Server server;
    private ActivityController<OperationListActivity> controller;
    private ListView list;
    /**
     * Id the server returned for the second operation, used after the swipe to look that operation
     * up in the local database.
     */
    private long newer;

    @Before
    public void setUp() throws InterruptedException {
        server = Backend.start("anna@example.org");
        AppPreferences.setDemoOrg(app, true);
        server.createOperation(1, "Fire", "Older alert", 48.2, 16.37);
        Thread.sleep(5); // alerted a moment later
        newer = server.createOperation(1, "Fire", "Newer alert", 48.2, 16.37);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        SynchronisationService sync = Robolectric.setupService(SynchronisationService.class);
        Intent bind = new Intent(app, SynchronisationService.class);
        // Registers the service's binder for this intent, so a bindService call for it connects to
        // the instance created just above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), sync.onBind(bind));
        // setup() runs create, start and resume, so the activity is live before any test starts
        // waiting for rows.
        controller = Robolectric.buildActivity(OperationListActivity.class).setup();
        list = controller.get().findViewById(ViewIds.listViewOperations);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private String title(int position) {
        // Builds a fresh row view from the adapter and reads its text, so the result does not
        // depend on which rows are on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.searchResultText)).getText().toString();
    }

    @Test
    public void listsOperationsNewestFirstAndOpensOne() throws Exception {
        awaitRows();
        assertEquals("Newer alert", title(0));
        assertEquals("Older alert", title(1));
        assertEquals("Main Street 5, Lakeside", title(2)); // seeded, alerted long before
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OperationDetailActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void tappingTheDemoFooterRowOpensNothing() throws Exception {
        awaitRows();
        list.performItemClick(null, 3, 3); // the demo footer, after the three operations
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void swipeHidesAnOperation() throws Exception {
        awaitRows();
        // Child 1 of a row holds its swipe actions. Clicking the first one hides the operation, so
        // row 0 then shows the older alert and the newer operation's database entry is marked not
        // visible.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        assertEquals("Older alert", title(0));
        MapObjectDao dao = new MapObjectDao(app);
        dao.open();
        assertFalse(dao.getOperation(newer).isVisible());
        dao.clear();
    }

    private long calls(String call) {
        // Counts recorded calls whose text starts with the given prefix, such as "POST
        // data/operationList".
        return server.calls().stream().filter(c -> c.startsWith(call)).count();
    }

    private void awaitCall(String call, int count) {
        // Polls until at least count calls exist, then asserts exactly count. With count 1, two
        // syncs would fail the test.
        Backend.waitFor(() -> calls(call) >= count);
        assertEquals(count, calls(call));
    }

    /** Waits for the three operations and the demo footer. */
    private void awaitRows() {
        Backend.waitFor(() -> list.getAdapter().getCount() >= 4);
        // Three operations plus the footer give four rows, and a fifth row fails here.
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void demoFooterAsksTheServerForADemoOperation() throws Exception {
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().findViewById(R.id.testOperationButton).performClick();
        awaitCall("POST data/createDemoOperation", 1);
    }

    @Test
    public void pullToRefreshRequestsASync() throws Exception {
        // The first sync comes from the activity start. Waiting for it first means the second
        // counted call can come only from the refresh.
        awaitCall("POST data/operationList", 1);
        SwipeRefreshLayout refresh = controller.get().findViewById(ViewIds.pullToRefresh);
        // The listener registered on the layout is read from its private mListener field and
        // called directly, which fires the callback a pull gesture would fire.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        awaitCall("POST data/operationList", 2);
    }
}
