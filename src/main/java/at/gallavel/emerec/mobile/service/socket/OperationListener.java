/*
 * Turns operation messages that arrive as JSON strings on a socket event into stored
 * OperationItems, and hands them to an OperationCallback. A payload containing operationId is read
 * as a GeoEntity, and the full operation is fetched over REST on the io scheduler, with the result
 * observed on the main thread. Any other payload is parsed directly as an OperationItem. Both
 * paths end in dispatchOperation, which writes the item through MapObjectDao before invoking the
 * callback. So the callback runs on the main thread for fetched items and on the emitting thread
 * for direct ones.
 */
package at.gallavel.emerec.mobile.service.socket;

import android.content.Context;
import android.util.Log;

import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.model2.GeoEntity;
import at.gallavel.emerec.mobile.model2.ObjectRequest;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.LocationPermissionUtil;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;

import com.google.gson.Gson;

import io.socket.emitter.Emitter;

import java.util.ArrayList;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OperationListener implements Emitter.Listener {
    private Context context;

    private Gson gson;

    private OperationCallback callback;

    public OperationListener(Context context, Gson gson, OperationCallback callback) {
        this.context = context;
        this.gson = gson;
        this.callback = callback;
    }

    private void fetchOperation(GeoEntity geoEntity) {
        ObjectRequest request = new ObjectRequest();
        request.setObjectId(geoEntity.getOperationId());
        request.setType(0);
        request.setDeviceId(AppPreferences.getDeviceId(context));

        // The request is built first, but without location permission the method returns silently
        // and nothing is fetched or dispatched.
        if (!LocationPermissionUtil.hasLocationPermission(context)) {
            return;
        }

        RetrofitFactory.instance.createRetrofit(context, AppConfig.getApiUrl(context)).create(EmerecApi.class)
                .getObject(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<OperationItem>() {
            @Override
            public void onSuccess(OperationItem operationItem) {
                if (operationItem != null) {
                    dispatchOperation(operationItem);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Fetch failures are only printed; the callback is not invoked.
                error.printStackTrace();
            }
        });
    }

    private void dispatchOperation(OperationItem operation) {
        if (operation != null) {
            // Stores the operation before the callback is told about it, wrapping it in a
            // one-element list for upsertAll.
            MapObjectDao dao = new MapObjectDao(context);
            dao.open();

            ArrayList<OperationItem> list = new ArrayList<>();
            list.add(operation);
            dao.upsertAll(list);

            dao.clear();

            callback.onOperation(operation);
        }
    }

    @Override
    public void call(Object... args) {
        try {

            String data = (String) args[0];

            // the server sends operations in two different ways:
            //
            // - normal operations with all info
            // - only a geo update with the id of the operation,
            //   the client will then request the full data
            if (data.contains("operationId")) {
                // This is a substring test on the raw text, so the key appearing anywhere in the
                // payload selects the fetch path.
                GeoEntity geoEntity = gson.fromJson(data, GeoEntity.class);

                fetchOperation(geoEntity);

            } else {
                OperationItem operation = gson.fromJson(data, OperationItem.class);

                // Guard, don't update own device
                if (operation.getId() != AppPreferences.getDbDeviceId(context))
                    dispatchOperation(operation);
            }

        } catch (Exception e) {
            // Catches errors raised synchronously here, such as a non-String argument or malformed
            // JSON. Errors from the asynchronous fetch surface in onError instead.
            Log.e("OperationListener", Log.getStackTraceString(e));
        }
    }

    public interface OperationCallback {
        void onOperation(OperationItem item);
    }
}
