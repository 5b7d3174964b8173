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

import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stubs.server.Server;

/** Starts the server stand-in, signs in as {@link #email()} and runs rx io work at once. */
abstract class DispatcherTestBase {
    final Context context = ApplicationProvider.getApplicationContext();
    Server server;

    @Before
    public void startServer() {
        server = Server.start(0);
        server.endpointSettings().forEach((k, v) ->
                context.getSharedPreferences("emerec_preferences", Context.MODE_PRIVATE).edit().putString(k, v).commit());
        signIn("anna@example.org");
        AppPreferences.setDeviceId(context, "device-1");
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
    }

    void signIn(String email) {
        JsonObject tokens = server.tokensFor(email);
        AppPreferences.setAuthToken(context, tokens.get("authToken").getAsString());
        AppPreferences.setRefreshToken(context, tokens.get("refreshToken").getAsString());
    }

    DispatcherActivity launchDispatcher() {
        DispatcherActivity activity = Robolectric.buildActivity(DispatcherActivity.class,
                DispatcherActivity.companion.createIntent(context, null)).setup().get();
        idle();
        return activity;
    }

    /** Clicks the button and answers the screen it starts with the result. */
    static Intent pick(Activity activity, int button, Intent result) {
        activity.findViewById(button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result);
        idle();
        return started;
    }

    @After
    public void stopServer() {
        RxJavaHooks.reset();
        server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (list diffs are computed off the main thread). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** Lays the list out and taps its row at the position, as a finger would. */
    static void tapRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + 5, y = row.getTop() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
