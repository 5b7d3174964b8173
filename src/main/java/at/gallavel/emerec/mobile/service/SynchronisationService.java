/*
 * Keeps the local map-object database in step with the server while a client is bound. Binding
 * hands out the service through LocalBinder and, when the sync method is POLLING, starts a Timer
 * that sends a sync request at a fixed rate; unbinding cancels it. Map moves arrive through
 * onGeoChanged(). It skips views that have not really changed and sends either a
 * first-geo-context/first-location request or a regular geo sync. requestSync() limits operation
 * syncs to one every ten seconds and defers extra calls through a Handler. Both request paths
 * merge the returned objects into MapObjectDao and broadcast when objects arrived.
 */
package at.gallavel.emerec.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.NonNull;

import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.model.DeviceInventory;
import at.gallavel.emerec.mobile.model.GeoLocation;
import at.gallavel.emerec.mobile.model.MapState;
import at.gallavel.emerec.mobile.model.SyncType;
import at.gallavel.emerec.mobile.model.UpdateMode;
import at.gallavel.emerec.mobile.model2.InventoryItem;
import at.gallavel.emerec.mobile.model2.ObjectBatch;
import at.gallavel.emerec.mobile.model2.ObjectType;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.model2.SyncParams;
import at.gallavel.emerec.mobile.model2.SyncRequest;
import at.gallavel.emerec.mobile.model2.SysEntry;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.BroadcastAction;
import at.gallavel.emerec.mobile.navigation.LocationPermissionUtil;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SynchronisationService extends Service {

    /**
     * Lets a client in the same process call the service's public methods directly after binding.
     */
    public class LocalBinder extends Binder {
        public SynchronisationService getService() {
            return SynchronisationService.this;
        }
    }

    /**
     * One operation sync, run at once or later through a Handler. The finally block stamps
     * lastSyncTime and clears delayedSyncPending even on an early return, so later requests are
     * spaced from this run.
     */
    class DelayedSync implements Runnable {
        boolean fullSync;

        DelayedSync(boolean fullSync) {
            this.fullSync = fullSync;
        }

        @Override
        public void run() {

            try {
                if (!LocationPermissionUtil.hasLocationPermission(SynchronisationService.this)) {
                    // No request goes out without permission, so the running flag is cleared here;
                    // otherwise the callbacks in sendOperations clear it.
                    operationSyncRunning = false;
                    return;
                }

                // An operation request still in flight is cancelled so only the newer request's
                // result is merged.
                if (operationSubscription != null && !operationSubscription.isUnsubscribed()) {
                    operationSubscription.unsubscribe();
                }

                try {
                    sendOperations(fullSync);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            finally {
                lastSyncTime = System.currentTimeMillis();
                delayedSyncPending = false;
            }
        }
    }

    /**
     * Minimum gap of 10,000 ms between operation syncs started by requestSync, unless a full sync
     * is asked for.
     */
    private static final long syncDelay = 1000 * 10;

    private LocalBinder binder = new LocalBinder();

    /**
     * Kept so onGeoChanged can cancel an unfinished regular sync before sending a new one.
     */
    private Subscription syncSubscription;
    private Subscription operationSubscription;

    private Timer pollTimer;

    /**
     * Last map view accepted by onGeoChanged. It is null until the first view arrives and again
     * after resetGeoContext(); while null, the next view always counts as changed.
     */
    private MapState geoContext = null;

    /**
     * Set once requests carrying the first-geo-context and first-location flags succeed; while
     * either is unset, onGeoChanged takes the buildGeoParams path.
     */
    private boolean geoContextSent = false;
    private boolean locationSent = false;
    /**
     * True while an operation request is outstanding; requestSync then defers instead of starting
     * another one.
     */
    private boolean operationSyncRunning = false;
    private boolean delayedSyncPending = false;
    /**
     * Starts at 0, so the first requestSync sees a huge gap and runs at once.
     */
    private long lastSyncTime = 0;

    @Override
    public IBinder onBind(Intent intent) {

        // Polling lives only as long as a binding.
        startPolling();

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        stopPolling();

        return super.onUnbind(intent);
    }

    public boolean isLocationSent() {
        return locationSent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_NOT_STICKY;
    }

    /**
     * For each incoming operation object that already exists locally, copies the stored response
     * state onto it before the upsert. The bulk write then keeps the local response state and
     * takes everything else from the server. A null batch or object list is ignored.
     */
    private void mergeServerObjects(ObjectBatch value) {

        if (value != null && value.getObjects() != null) {
            MapObjectDao dao = new MapObjectDao(this);

            dao.open();

            for (OperationItem operation : value.getObjects()) {
                if (operation.objectType() == ObjectType.OPERATION_OBJECT) {
                    OperationItem existingOperation = dao.getOperation(operation.getId());

                    if (existingOperation != null) {
                        operation.setResponseState(existingOperation.getResponseState());
                    }
                }
            }

            dao.upsertAll(value.getObjects());
            dao.clear();
        }
    }

    private void fillInventory(SyncParams inventory, SyncType syncType) {
        MapObjectDao dao = new MapObjectDao(this);

        dao.open();

        // Read once so the checks and the corners below all come from the same MapState.
        MapState context = geoContext;

        // Geographic summaries need a geo sync type and a stored view with both corners.
        // Otherwise, including when the context is null, the summaries of all non-operation
        // objects are used.
        if (syncType == SyncType.GEOGRAPHIC_CONTEXT_OBJECT_SYNC && context != null && context.getGeoArea() != null && context.getGeoArea().getNorthEastGeoLoc() != null && context.getGeoArea().getSouthWestGeoLoc() != null) {
            GeoLocation northEast = context.getGeoArea().getNorthEastGeoLoc();
            GeoLocation southWest = context.getGeoArea().getSouthWestGeoLoc();

            List<Integer> typesNotShown = new ArrayList<>();

            // Collects the ordinals of non-operation types whose stored zoom level is below the
            // view's zoom. For example, at view zoom 14 a type set to 12 is listed and one set to
            // 15 is not.
            for (ObjectType objectType : ObjectType.values()) {
                if (objectType != ObjectType.OPERATION_OBJECT) {
                    if (AppPreferences.getMapZoomLevelForObjectType(this, objectType.name()) < context.getZoomLevel()) {
                        typesNotShown.add(objectType.ordinal());
                    }
                }
            }

            // Y is used as latitude and X as longitude when building the LatLng corners.
            inventory.setInventory(dao.getSummaries(typesNotShown, new LatLng(northEast.getY(), northEast.getX()), new LatLng(southWest.getY(), southWest.getX())));
        }
        else {
            inventory.setInventory(dao.getSummariesExceptOperations());
        }

        dao.clear();

        // An empty result is replaced by null, so params carry either a non-empty inventory or
        // none.
        if (inventory.getInventory() != null && inventory.getInventory().isEmpty()) {
            inventory.setInventory(null);
        }
    }

    /**
     * Decides whether a new map view warrants a sync. A missing old or new state always counts as
     * changed; otherwise both states must carry a geo area with both corners. Zooming out is
     * always a change. Zooming in is no change only when the old zoom meets both preference
     * thresholds and the new corners lie inside the old bounds. At equal zoom the corners are
     * compared after roundToZoom; the view is unchanged when all four match, or when the east and
     * west edges match and the new north and south edges lie within the old ones.
     */
    private boolean hasViewChanged(MapState oldState, MapState newState) {
        if (oldState != null && newState != null) {
            GeoLocation oldSW = oldState.getGeoArea().getSouthWestGeoLoc();
            GeoLocation oldNE = oldState.getGeoArea().getNorthEastGeoLoc();
            GeoLocation newSW = newState.getGeoArea().getSouthWestGeoLoc();
            GeoLocation newNE = newState.getGeoArea().getNorthEastGeoLoc();

            int zoomResult = Float.compare(oldState.getZoomLevel(), newState.getZoomLevel());

            if (zoomResult < 0) {
                // view changed because user is zooming in
                if (oldState.getZoomLevel() < AppPreferences.getMapMinimalZoomLevelForObjects(this) || oldState.getZoomLevel() < AppPreferences.getMapZoomLevelForObjectType(this, "")) {
                    return true;
                } else {
                    // if the new view is inside of the old view or exactly on the borders
                    LatLngBounds oldBounds = new LatLngBounds(new LatLng(oldSW.getY(), oldSW.getX()), new LatLng(oldNE.getY(), oldNE.getX()));

                    LatLng newSWLatLng = new LatLng(newSW.getY(), newSW.getX());
                    LatLng newNELatLng = new LatLng(newNE.getY(), newNE.getX());

                    // A new view that sticks out of the old bounds falls through to the final
                    // return true.
                    if (oldBounds.contains(newSWLatLng) && oldBounds.contains(newNELatLng)) {
                        return false;
                    }
                }
            } else if (zoomResult > 0) {
                // zoom out --> new view
                return true;
            } else {
                // same zoom level
                float zoomLevel = newState.getZoomLevel();

                // After rounding, a pan smaller than the rounding step leaves the compared values
                // equal.
                int neXCompare = Double.compare(roundToZoom(oldNE.getX(), zoomLevel), roundToZoom(newNE.getX(), zoomLevel));
                int neYCompare = Double.compare(roundToZoom(oldNE.getY(), zoomLevel), roundToZoom(newNE.getY(), zoomLevel));
                int swXCompare = Double.compare(roundToZoom(oldSW.getX(), zoomLevel), roundToZoom(newSW.getX(), zoomLevel));
                int swYCompare = Double.compare(roundToZoom(oldSW.getY(), zoomLevel), roundToZoom(newSW.getY(), zoomLevel));

                if (neXCompare == 0 && neYCompare == 0 && swXCompare == 0 && swYCompare == 0) {
                    return false;
                }

                // ...or inside the old view, between the same side borders
                if ((neXCompare == 0 & swXCompare == 0) && (neYCompare >= 0 && swYCompare <= 0)) {
                    return false;
                }
            }
        }

        return true;
    }

    private void startPolling() {
        // Other sync modes leave pollTimer null and send no periodic requests.
        if (AppPreferences.getSyncMethod(this) == UpdateMode.POLLING) {
            pollTimer = new Timer();

            // The first run is immediate, then it repeats at the configured interval on the
            // Timer's own thread, not the main thread.
            pollTimer.scheduleAtFixedRate(createPollTask(), 0, AppPreferences.getSyncPollingIntervalMsec(this));
        }
    }

    private void stopPolling() {
        // A cancelled Timer cannot be reused; the next onBind creates a new one.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    @NonNull
    private List<InventoryItem> toSyncItems(List<OperationItem> operations) {
        List<InventoryItem> inventory1 = new ArrayList<>();

        for (OperationItem operation : operations) {
            if (hasAttachments(operation)) {
                inventory1.add(new InventoryItem(operation.getId(), operation.getTy(), operation.getT()));
            }
            else {
                inventory1.add(new InventoryItem(operation.getId(), operation.getTy(), 0));
            }
        }

        return inventory1;
    }

    private boolean isGeoSyncPending() {
        return !geoContextSent && geoContext != null;
    }

    /**
     * The two flags tell sendSync's callback which first-request marker to set on success.
     */
    private SyncRequest createRequest(SyncParams data, boolean firstGeoContext, boolean firstLocation) {
        SyncRequest request = new SyncRequest();

        request.setParams(data);
        request.setFirstGeoContext(firstGeoContext);
        request.setFirstLocation(firstLocation);

        return request;
    }

    /**
     * Builds params for polling and for regular geo updates. includeInventory true forces the
     * geo-context branch, so onGeoChanged's call attaches geoContext whatever the polling method.
     * The inventory is still built with the polling method, so with FULL_OBJECT_SYNC polling it
     * holds all non-operation summaries rather than only those in view.
     */
    private SyncParams buildParams(boolean includeInventory) {
        SyncParams params = new SyncParams();

        params.setLastFullSyncTimestamp(AppPreferences.getLastFullSyncTimestamp(this));

        boolean fullSync = AppPreferences.getSyncPollingMethod(this) == SyncType.FULL_OBJECT_SYNC;
        boolean geoContextSync = AppPreferences.getSyncPollingMethod(this) == SyncType.GEOGRAPHIC_CONTEXT_OBJECT_SYNC || includeInventory;

        if ((fullSync && AppPreferences.getSyncSendObjectInventoryOnFullObjectSync(this)) || (geoContextSync && AppPreferences.getSyncSendObjectInventoryOnGeographicContextObjectSync(this))) {
            fillInventory(params, AppPreferences.getSyncPollingMethod(this));
        }

        if (geoContextSync) {
            params.setGeoContext(geoContext);
        }

        return params;
    }

    /**
     * Builds params for the first-geo-context and first-location requests. && binds tighter than
     * ||, so each half pairs a pending item with its own configured method. When both are pending,
     * the inventory is built with the geo-context method, even if only the location method asked
     * for FULL_OBJECT_SYNC.
     */
    private SyncParams buildGeoParams() {
        SyncParams params = new SyncParams();

        params.setLastFullSyncTimestamp(AppPreferences.getLastFullSyncTimestamp(this));

        boolean hasNewGeoContext = isGeoSyncPending();
        boolean hasNewLocation = hasLocationPending();

        if (hasNewGeoContext && AppPreferences.getSyncMethodOnFirstGeoContext(this) == SyncType.FULL_OBJECT_SYNC || hasNewLocation && AppPreferences.getSyncMethodOnFirstLocation(this) == SyncType.FULL_OBJECT_SYNC) {
            if (hasNewGeoContext) {
                fillInventory(params, AppPreferences.getSyncMethodOnFirstGeoContext(this));
            }
            else if (hasNewLocation) {
                fillInventory(params, AppPreferences.getSyncMethodOnFirstLocation(this));
            }
        }

        // The view is attached when either pending item is configured for geographic sync.
        if (hasNewGeoContext && AppPreferences.getSyncMethodOnFirstGeoContext(this) == SyncType.GEOGRAPHIC_CONTEXT_OBJECT_SYNC || hasNewLocation && AppPreferences.getSyncMethodOnFirstLocation(this) == SyncType.GEOGRAPHIC_CONTEXT_OBJECT_SYNC) {
            params.setGeoContext(geoContext);
        }

        return params;
    }

    private TimerTask createPollTask() {
        return new TimerTask() {
            @Override
            public void run() {

                if (!LocationPermissionUtil.hasLocationPermission(SynchronisationService.this)) {
                    return;
                }

                // Poll requests never carry the first-geo-context or first-location flags.
                SyncParams params = buildParams(false);

                // Exceptions are caught because one escaping a TimerTask ends the Timer's thread
                // and with it all later polls.
                try {
                    sendSync(createRequest(params, false, false));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Pending until a request with the first-location flag succeeds, and only while the stored
     * view has a location.
     */
    private boolean hasLocationPending() {
        return !locationSent && geoContext != null && geoContext.getGeoLoc() != null;
    }

    /**
     * Only operation-type items, matched by ordinal, with a non-empty getAtt() list count.
     */
    private boolean hasAttachments(OperationItem operation) {

        List<SysEntry> attachments = operation.getAtt();

        return operation.getTy() == ObjectType.OPERATION_OBJECT.ordinal() && attachments != null && !attachments.isEmpty();
    }

    private void sendSync(SyncRequest request) {
        EmerecApi api = RetrofitFactory.instance.createRetrofit(this, AppConfig.getApiUrl(this)).create(EmerecApi.class);

        SyncParams params = request.getParams();

        // Captured before the request. A request without a view updates the last full sync
        // timestamp on success.
        boolean geoRequest = params.getGeoContext() != null;

        params.setDeviceId(AppPreferences.getDeviceId(getApplicationContext()));

        // Stored so onGeoChanged can cancel it; the callbacks run on the main thread.
        syncSubscription = api.listObjects(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<ObjectBatch>() {
                    @Override
                    public void onSuccess(ObjectBatch value) {

                        if (value != null) {
                            // Clearing geoContext makes the next onGeoChanged treat any view as
                            // changed and sync again.
                            if (value.getObjects() != null && !value.getObjects().isEmpty() && !value.getComplete()) {
                                // incomplete result: drop the geo context
                                resetGeoContext();
                            }

                            // The first-request markers are only set on a non-null success, so
                            // after an error the next view change retries the first-sync path.
                            if (request.isFirstGeoContext() && !geoContextSent) {
                                geoContextSent = true;
                            }

                            if (request.isFirstLocation() && !locationSent) {
                                locationSent = true;
                            }

                            if (!geoRequest) {
                                AppPreferences.setLastFullSyncTimestamp(SynchronisationService.this, System.currentTimeMillis());
                            }

                            // The objects are stored before SYNC_FINISHED is sent, which happens
                            // only when the batch had objects.
                            mergeServerObjects(value);
                        }

                        if (value != null && value.getObjects() != null && value.getObjects().size() > 0) {
                            Intent intent = new Intent(BroadcastAction.SYNC_FINISHED.getAction());
                            sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Errors are only logged; no flag, view or timestamp changes.
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Sends the device's operation inventory and merges the returned operations. An empty
     * inventory is sent when either permission-changed flag is set or a full sync is asked for;
     * otherwise toSyncItems builds one entry per stored operation.
     */
    private void sendOperations(boolean fullSync) {
        DeviceInventory inventory = new DeviceInventory();

        MapObjectDao dao = new MapObjectDao(this);
        dao.open();

        List<OperationItem> operations = dao.getOperations(true);

        dao.clear();

        // The labelled block acts as an if/else: break skips building the per-operation list.
        list:
        {
            if (AppPreferences.getFeedPermissionsChanged(this) || fullSync || AppPreferences.getResponsePermissionsChanged(this)) {
                inventory.setInventory(new ArrayList<InventoryItem>());
                break list;
            }

            inventory.setInventory(toSyncItems(operations));
        }

        inventory.setDeviceId(AppPreferences.getDeviceId(getApplicationContext()));

        EmerecApi api = RetrofitFactory.instance.createRetrofit(this, AppConfig.getApiUrl(this)).create(EmerecApi.class);

        operationSubscription = api.getOperationList(inventory)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleSubscriber<ObjectBatch>() {
                    @Override
                    public void onSuccess(ObjectBatch value) {

                        mergeServerObjects(value);

                        operationSyncRunning = false;
                        // The permission-changed flags are cleared only after a success, so after
                        // an error the next sync again sends an empty inventory.
                        AppPreferences.setFeedPermissionsChanged(getApplicationContext(), false);
                        AppPreferences.setResponsePermissionsChanged(getApplicationContext(), false);

                        if (value != null && value.getObjects() != null && value.getObjects().size() > 0) {
                            Intent intent = new Intent(BroadcastAction.OPERATION_ARRIVED.getAction());
                            sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Clearing the flag here lets requestSync start a new operation sync once
                        // the ten-second gap has passed.
                        operationSyncRunning = false;
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Rounds a coordinate to 3 decimals, or to 4 from zoom 18 on: 16.37264 becomes 16.373 at zoom
     * 15 and 16.3726 at zoom 18.
     */
    private double roundToZoom(double value, float zoomLevel) {
        int divider = zoomLevel >= 18 ? 10000 : 1000;

        return Math.round(value * divider) / (double) divider;
    }

    /**
     * Called with each new map view. An unchanged view is dropped. A changed one is stored even
     * without location permission, so later comparisons use it, but then no request is sent.
     */
    public void onGeoChanged(MapState newState) {

        if (!hasViewChanged(geoContext, newState)) {
            return;
        }

        geoContext = newState;

        if (!LocationPermissionUtil.hasLocationPermission(this)) {
            return;
        }

        // While either first request is pending, the first-sync params are used and the pending
        // flags are recomputed for the request; this path does not cancel an in-flight sync.
        if (isGeoSyncPending() || hasLocationPending()) {
            SyncParams data = buildGeoParams();

            try {
                sendSync(createRequest(data, isGeoSyncPending(), hasLocationPending()));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            SyncParams data = buildParams(true);
            // A regular geo sync replaces any unfinished one, so only the newest view's response
            // is merged.
            if (syncSubscription != null && !syncSubscription.isUnsubscribed()) {
                syncSubscription.unsubscribe();
            }

            try {
                sendSync(createRequest(data, false, false));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs an operation sync now when none is running and more than 10 s have passed, or whenever
     * fullSync is true, since && binds tighter than ||. Otherwise one delayed run is queued for
     * the rest of the gap: 4,000 ms after the last sync it waits 6,000 ms. Further calls are
     * dropped while it waits. new Handler() binds to the calling thread's Looper, so this must be
     * called on a thread that has one.
     */
    public void requestSync(boolean fullSync) {
        long lastSyncDelta = System.currentTimeMillis() - lastSyncTime;
        DelayedSync delayedSync = new DelayedSync(fullSync);

        if (!operationSyncRunning && lastSyncDelta > syncDelay || fullSync) {
            operationSyncRunning = true;

            delayedSync.run();
        }
        // if a delayed sync is already waiting, just ignore this request, because
        // a sync is done in the end of that delayed sync
        else if (!delayedSyncPending) {
            delayedSyncPending = true;

            new Handler().postDelayed(delayedSync, syncDelay - lastSyncDelta);
        }
    }

    /**
     * Also called from sendSync on an incomplete result; while geoContext is null no
     * first-geo-context request is pending.
     */
    public void resetGeoContext() {
        this.geoContext = null;
    }
}
