package at.gallavel.emerec.mobile.preferences;

import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.mobile.navigation.AppPreferences;

import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stubs.server.Server;

/** Test helper: the server stand-in, the app pointed at it and signed in as one of its members. */
public final class Backend {
    private static Server server;

    public static Server signIn(String email) {
        if (server == null) server = Server.start(0);
        Context c = ApplicationProvider.getApplicationContext();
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
