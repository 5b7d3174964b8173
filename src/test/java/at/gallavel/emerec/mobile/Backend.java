package at.gallavel.emerec.mobile;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.Server;

/** Test helper: the server stand-in, the app started against it as the host starts it, and a member signed in. */
public final class Backend {
    private static Server server;

    private Backend() {
    }

    /**
     * A fresh stand-in (the test stops it) with the app's endpoint settings pointing at it, and what
     * the host does as the app starts: the manifest's Facebook provider and the Firebase configuration that
     * google-services.json would give (FirebaseApp keeps the first one of a run, so every test uses these).
     */
    public static Server start() {
        server = Server.start(0);
        Context c = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        if (FirebaseApp.getApps(c).isEmpty()) {
            FirebaseApp.initializeApp(c, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                    .setApiKey("AIzaSy000000000000000000000000000000000").setProjectId("emerec").build());
        }
        SharedPreferences.Editor e = c.getSharedPreferences("emerec_preferences", Context.MODE_PRIVATE).edit();
        server.endpointSettings().forEach(e::putString);
        e.commit();
        return server;
    }

    /** A fresh stand-in, signed in as the member. */
    public static Server start(String email) {
        start();
        return signIn(email);
    }

    /** Signs the member in to the running stand-in, as a sign-in with e-mail on device-1 leaves the app. */
    public static Server signIn(String email) {
        Context c = RuntimeEnvironment.getApplication();
        JsonObject tokens = server.tokensFor(email);
        AppPreferences.setAuthToken(c, tokens.get("authToken").getAsString());
        AppPreferences.setRefreshToken(c, tokens.get("refreshToken").getAsString());
        AppPreferences.setDeviceId(c, "device-1");
        AppPreferences.setAccountType(c, "EMAIL");
        return server;
    }

    /** Runs the main looper (where the answers arrive) until the condition holds, for 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }
}
