package at.gallavel.emerec.feed;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import at.gallavel.emerec.mobile.Backend;
import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.service.SocketIOService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Collections;

import stubs.server.Server;

/** The feed's screens signed in to the server stand-in, and operation 101 of data.json in the database. */
final class FeedFixture {
    static final long OPERATION = 101;

    static Server start(String email) {
        Server server = Backend.start(email);
        Context context = ApplicationProvider.getApplicationContext();
        AppPreferences.setAccountId(context, server.account(email).guid);
        // Robolectric's keyguard calls back into a null callback when asked to dismiss.
        AppPreferences.setPushNotificationBringAppToFront(context, false);
        // The detail screens load objects only with the location permission.
        org.robolectric.Shadows.shadowOf((android.app.Application) context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // The screens bind SocketIOService; Robolectric hands them its binder when told which one.
        org.robolectric.Shadows.shadowOf((android.app.Application) context).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, SocketIOService.class),
                org.robolectric.Robolectric.buildService(SocketIOService.class).create().get().onBind(null));
        return server;
    }

    /** Stores the operation as the server has it, less its attributes, open to feed and responses. */
    static OperationItem storeOperation(Server server) {
        JsonObject json = server.object(OPERATION);
        json.addProperty("m", 1);
        json.remove("att");
        OperationItem op = new Gson().fromJson(json, OperationItem.class);
        op.setShowFeed(true);
        op.setShowResponses(true);
        op.setShowResponseDetails(true);
        MapObjectDao dao = new MapObjectDao(ApplicationProvider.getApplicationContext());
        dao.open();
        dao.upsertAll(Collections.singletonList(op));
        dao.clear();
        return op;
    }

    static OperationItem stored() {
        MapObjectDao dao = new MapObjectDao(ApplicationProvider.getApplicationContext());
        dao.open();
        OperationItem op = dao.getOperation(OPERATION);
        dao.clear();
        return op;
    }

    /** One column of the stored map object. */
    static String column(long id, String column) {
        try (android.database.Cursor c = ApplicationProvider.getApplicationContext().getContentResolver().query(
                android.net.Uri.parse("content://at.gallavel.emerec.mobile.provider/map_object/" + id),
                new String[]{column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** What a pull on the swipe layout does. */
    static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe) {
        try {
            java.lang.reflect.Field listener = swipe.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
