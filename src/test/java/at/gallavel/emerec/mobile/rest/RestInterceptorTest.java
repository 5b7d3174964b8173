/*
 * Checks the authorization handling that RetrofitFactory adds to its clients, with OkHttp's
 * MockWebServer serving as the account endpoint. Requests carry the stored auth token as a bearer
 * header, and a 401 answer leads to one token refresh followed by a repeat of the original
 * request. Responses are queued in the order the client will ask for them.
 */
package at.gallavel.emerec.mobile.rest;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.mobile.model.Cluster;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppPreferences;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestInterceptorTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Pointing the account endpoint at the mock server makes AppConfig.getAccountUrl resolve
        // there.
        AppPreferences.setAccountEndpointUrl(context, server.url("/api/account/v1/").toString());
        // Known tokens "old" and "r1" give the headers and the refresh something to compare
        // against.
        AppPreferences.setAuthToken(context, "old");
        AppPreferences.setRefreshToken(context, "r1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private List<Cluster> clusters() {
        // A fresh Retrofit is built for each call, and the request blocks until the single yields,
        // so it has finished before takeRequest reads it.
        return RetrofitFactory.instance.createRetrofit(context, AppConfig.getAccountUrl(context))
                .create(EmerecApi.class).getClusters().toBlocking().value();
    }

    @Test
    public void sendsTheStoredToken() throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"clusterGUID\":\"c\",\"name\":\"n\",\"description\":\"d\"}]"));
        assertEquals("n", clusters().get(0).getName());
        assertEquals("Bearer old", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void renewsTheTokenOnceOn401AndRepeats() throws Exception {
        // Queue order: the first request gets 401, the refresh gets new tokens, and the repeated
        // request gets an empty list.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("{\"authToken\":\"new\",\"refreshToken\":\"r2\",\"accountGUID\":\"a\","
                + "\"forename\":\"f\",\"surname\":\"s\",\"displayName\":\"d\"}"));
        server.enqueue(new MockResponse().setBody("[]"));

        assertEquals(0, clusters().size());
        // Skips the request that was refused with 401.
        server.takeRequest();
        RecordedRequest refresh = server.takeRequest();
        assertEquals("/api/account/v1/login/refresh", refresh.getPath());
        assertEquals("PUT", refresh.getMethod());
        assertEquals("Bearer new", server.takeRequest().getHeader("Authorization"));
        // Both new tokens are stored, so later requests use "new" and the next refresh uses "r2".
        assertEquals("new", AppPreferences.getAuthToken(context));
        assertEquals("r2", AppPreferences.getRefreshToken(context));
    }
}
