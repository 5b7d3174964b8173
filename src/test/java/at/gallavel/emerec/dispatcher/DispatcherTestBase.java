/*
 * JUnit base for the dispatcher tests. It holds the app context and the backend's Server, and its
 * helpers launch the form, answer a screen started for a result, drain the main looper, and tap a
 * list row. @Before runs first, so a test may replace the io scheduler after it; @After resets
 * every rx hook before stopping the server.
 */
package at.gallavel.emerec.dispatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.mobile.Backend;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stubs.server.Server;

/** Starts the server stand-in, signs in as anna and runs rx io work at once. */
abstract class DispatcherTestBase {
    final Context context = ApplicationProvider.getApplicationContext();
    Server server;

    @Before
    public void startServer() {
        server = Backend.start("anna@example.org");
        // Io work runs on the calling thread, so network calls finish inside the click or launch
        // that starts them.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
    }

    DispatcherActivity launchDispatcher() {
        DispatcherActivity activity = Robolectric.buildActivity(DispatcherActivity.class,
                DispatcherActivity.companion.createIntent(context, null)).setup().get();
        // Drains main-thread work posted during setup, so loaded data is bound before the test
        // reads the views.
        idle();
        return activity;
    }

    /** Clicks the button and answers the screen it starts with the result. */
    static Intent pick(Activity activity, int button, Intent result) {
        activity.findViewById(button).performClick();
        // Reading the started-for-result intent consumes it; it is also returned, so a caller can
        // deliver further results to the same request.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result is delivered as RESULT_OK without ever running the started screen.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        idle();
        return started;
    }

    @After
    public void stopServer() {
        // Resetting the hooks keeps a test's own TestScheduler from carrying over into the next
        // test.
        RxJavaHooks.reset();
        server.stop();
    }

    static void idle() {
        // Runs every task that is due on Robolectric's main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and taps its row at the position, as a finger would. */
    static void tapRow(RecyclerView list, int position) {
        // A RecyclerView creates no row views until it is measured and laid out; an exact 480 by
        // 800 size gives row 0 a view, whereas findViewByPosition returns null for a row that has
        // not been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getLayoutManager().findViewByPosition(position);
        // The touch point is 5 pixels inside the row's top-left corner.
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        // A down event at time 0 and an up event at 10 ms on the same point count as a tap, not a
        // scroll or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
