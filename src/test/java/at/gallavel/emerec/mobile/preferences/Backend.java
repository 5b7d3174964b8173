package at.gallavel.emerec.mobile.preferences;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;


import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.Server;

/** Test helper: the server stand-in, the app pointed at it and signed in as one of its members. */
public final class Backend {
    private static Server server;

    public static Server signIn(String email) {
        if (server == null) server = Server.start(0);
        Context c = RuntimeEnvironment.getApplication();
        FacebookSdk.sdkInitialize(c); // what its start-up provider does; Robolectric creates providers only when used
        if (FirebaseApp.getApps(c).isEmpty()) { // what google-services.json would configure
            FirebaseApp.initializeApp(c, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                    .setApiKey("AIzaSy000000000000000000000000000000000").setProjectId("emerec").build());
        }
        SharedPreferences.Editor e = c.getSharedPreferences("emerec_preferences", Context.MODE_PRIVATE).edit();
        server.endpointSettings().forEach(e::putString);
        e.commit();
        JsonObject tokens = server.tokensFor(email);
        AppPreferences.setAuthToken(c, tokens.get("authToken").getAsString());
        AppPreferences.setRefreshToken(c, tokens.get("refreshToken").getAsString());
        AppPreferences.setDeviceId(c, "device-1");
        AppPreferences.setAccountType(c, "EMAIL");
        return server;
    }

    /** Runs the main looper (where the answers arrive) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }
}
