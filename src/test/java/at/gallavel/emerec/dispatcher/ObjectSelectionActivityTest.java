/*
 * Robolectric tests of the object picker. The object search waits on the computation scheduler, so
 * each test installs a TestScheduler before any screen is built and moves it forward by hand. The
 * first test opens the picker from the dispatcher form, searches "Town", confirms object 202, and
 * checks that the form shows it as the locality. The second test checks that confirm neither
 * finishes nor stays enabled once the selected object has dropped out of the list.
 */
package at.gallavel.emerec.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
public class ObjectSelectionActivityTest extends DispatcherTestBase {

    @Test
    public void picksAnObjectFoundByTheQueryAsTheLocality() throws Exception {
        TestScheduler clock = new TestScheduler();
        // The hook must be set before the screens are built, or the query's timing would use the
        // real clock.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        DispatcherActivity dispatcher = launchDispatcher();
        dispatcher.findViewById(R.id.action_pick_object).performClick();
        Intent pick = shadowOf(dispatcher).getNextStartedActivityForResult().intent;
        ObjectSelectionActivity activity = Robolectric.buildActivity(ObjectSelectionActivity.class, pick).setup().get();
        idle();

        ((EditText) activity.findViewById(ViewIds.input_query)).setText("Town");
        // Moving the clock one second lets the typed query run.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        RecyclerView list = activity.findViewById(ViewIds.recycler_view);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        tapRow(list, 0);
        activity.findViewById(ViewIds.action_confirm).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        // The confirmed object comes back under "object".
        Locality.NamedObject picked = result.getParcelableExtra("object");
        assertEquals(202, picked.getId());
        shadowOf(dispatcher).receiveResult(pick, Activity.RESULT_OK, result);
        idle();
        // Once the result is delivered, the form shows the locality panel with the object's title
        // and address.
        assertEquals(View.VISIBLE, dispatcher.findViewById(R.id.locality_data).getVisibility());
        assertEquals("Town hall", ((TextView) dispatcher.findViewById(R.id.locality_title)).getText().toString());
        assertEquals("Main Square 1, 1234 Lakeside", ((TextView) dispatcher.findViewById(R.id.locality_description)).getText().toString());
    }

    @Test
    public void confirmAfterTheSelectedObjectLeftTheListStaysOpen() {
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        // This picker is built from its own intent, without the dispatcher form.
        ObjectSelectionActivity activity = Robolectric.buildActivity(ObjectSelectionActivity.class,
                ObjectSelectionActivity.Companion.createIntent(context)).setup().get();
        idle();
        EditText query = activity.findViewById(ViewIds.input_query);
        RecyclerView list = activity.findViewById(ViewIds.recycler_view);
        query.setText("Town");
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 1);
        tapRow(list, 0);

        // "Nowhere" matches nothing, so the selected row leaves the list.
        query.setText("Nowhere");
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 0);
        View confirm = activity.findViewById(ViewIds.action_confirm);
        confirm.performClick();

        assertFalse(activity.isFinishing());
        assertFalse(confirm.isEnabled());
    }
}
