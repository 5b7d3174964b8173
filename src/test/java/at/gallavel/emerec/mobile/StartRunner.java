/*
 * Launches the app from its launch intent against a Backend server and keeps advancing the main
 * looper, starting whatever activity the current one asks for. It then prints the screen it
 * reached and saves a screenshot. Control passes from activity to activity through launch(), which
 * builds and resumes the target of each started intent. The finally block stops the server whether
 * or not the run succeeds.
 */
package at.gallavel.emerec.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.Server;

/**
 * The README's start command (not one of the tests): starts the server stand-in, then the app from its launcher,
 * doing the host's part (providers, Play services present, the activities the app asks for started), prints the screen it
 * reached and writes its screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesShadow.class, instrumentedPackages = "com.google.android.gms.common")
public class StartRunner {

    @Test
    public void start() throws Exception {
        // The host's part at process start: the manifest's providers, and the config google-services.json gives
        Server server = Backend.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Creates the androidx.startup provider as the host would at process start, under the
            // package's own authority.
            Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");

            Activity activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
            // Each of the 50 rounds gives 100 ms of looper time and a 20 ms real sleep, about 5 s
            // of app time and 1 s of wall time for background work. Each round follows at most one
            // started activity, and the newest activity becomes the one polled.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) activity = launch(next);
            }

            // The label is the activity's simple name followed by each visible fragment's, e.g. "A
            // / B" for activity A showing fragment B.
            StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
            if (activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f.isVisible()) screen.append(" / ").append(f.getClass().getSimpleName());
                }
            }
            View root = activity.getWindow().getDecorView();
            // Draws the decor view at its laid-out size; the native graphics mode set on the class
            // lets the drawing produce actual pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so a target folder must exist there.
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen reached: " + screen + " (screenshot: target/start-screen.png)");
        } finally {
            server.stop();
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Needs an explicit intent, since the class name comes from its component. A target that
        // is not an Activity fails in asSubclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
