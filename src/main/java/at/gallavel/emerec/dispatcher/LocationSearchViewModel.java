/*
 * Drives a location-aware object search. The current device location and the debounced query text
 * are combined, and each new combination sends one search request to the REST service, replacing
 * any request still running. Results reach the UI as Resource values through a replayed stream
 * that starts in a loading state. The service and device id are injected through setters after
 * construction and must be set before the first search runs. refresh re-requests the location,
 * search feeds in new query text, and onCleared ends the shared upstream connection.
 */
package at.gallavel.emerec.dispatcher;

import android.location.Location;

import androidx.lifecycle.ViewModel;

import at.gallavel.emerec.mobile.model.GeoSearchRequest;
import at.gallavel.emerec.mobile.model2.ObjectSnapshot;
import at.gallavel.emerec.mobile.navigation.Resource;
import at.gallavel.emerec.mobile.navigation.ResourceKt;
import at.gallavel.emerec.mobile.rest.EmerecApi;

import java.util.concurrent.TimeUnit;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

public final class LocationSearchViewModel extends ViewModel {
    /**
     * Starts as an already-unsubscribed subscription, so onCleared can unsubscribe it even when
     * results was never subscribed; autoConnect later replaces it with the real connection.
     */
    private Subscription searchDisposable = Subscriptions.unsubscribed();
    private final Observable<Resource<ObjectSnapshot>> results;
    private final BehaviorSubject<String> queryInput;
    private final PublishSubject<Unit> refreshSubject;

    public LocationSearchViewModel(LocationProvider rxLocationSource) {
        Intrinsics.checkParameterIsNotNull(rxLocationSource, "rxLocationSource");

        queryInput = BehaviorSubject.create("");
        refreshSubject = PublishSubject.create();

        // defer calls requestLocation anew for every subscription and every repeat, so each
        // refresh gets a fresh fix rather than a cached one.
        Observable<Location> map = Observable.defer(new Func0<Observable<Location>>() {
            @Override
            public final Observable<Location> call() {
                // A lookup that fails or takes longer than 10 seconds yields the unknown-location
                // sentinel instead of an error. Once the fix is emitted and the single completes,
                // repeatWhen switches to refreshSubject, and each later refresh emission
                // re-requests the location. refresh calls made before that first completion have
                // no effect, because refreshSubject is a PublishSubject that is not yet observed.
                return rxLocationSource.requestLocation().timeout(10, TimeUnit.SECONDS).onErrorReturn(FallbackLocationFunc.INSTANCE).toObservable().repeatWhen(
                        new Func1<Observable<? extends Void>, Observable<?>>() {
                            @Override
                            public final Observable<Unit> call(Observable<? extends Void> triggers) {
                                return triggers.switchMap(new Func1<Void, Observable<Unit>>() {
                                    @Override
                                    public final Observable<Unit> call(Void it) {
                                        return LocationSearchViewModel.this.refreshSubject;
                                    }
                                });
                            }
                        });
            }
        });

        // Takes the text only after typing pauses for 350 ms; startWith("") supplies an empty
        // query at once, so the first search does not wait for the debounce.
        Observable<String> q = queryInput.debounce(350, TimeUnit.MILLISECONDS).startWith("");

        // combineLatest emits only after both a location and a query exist, and again whenever
        // either one changes. switchMap drops the previous search when a newer pair arrives, so
        // only the latest request's result is delivered.
        Observable<Resource<ObjectSnapshot>> send = Observable.combineLatest(map, q, LocationQueryZip.INSTANCE).switchMap(new Func1<Pair<Location, String>, Observable<Resource<ObjectSnapshot>>>() {
            @Override
            public final Observable<Resource<ObjectSnapshot>> call(Pair<Location, String> pair) {
                Location location = pair.getFirst();
                String query = pair.getSecond();

                GeoSearchRequest request;
                // Without a real fix, latitude and longitude are sent as null and the search runs
                // on the text alone. For example, a timed-out lookup gives the sentinel, which
                // yields GeoSearchRequest(null, null, "hospital", deviceId). A fix at exactly 0.0,
                // 0.0 is handled the same way.
                if (Objects.equals(location, UnknownLocation.getUnknownLocation()) || (location.getLatitude() == 0.0 && location.getLongitude() == 0.0)) {
                    request = new GeoSearchRequest(null, null, query, LocationSearchViewModel.this.getDeviceId());
                } else {
                    Intrinsics.checkExpressionValueIsNotNull(location, "location");
                    request = new GeoSearchRequest(location.getLatitude(), location.getLongitude(), query, LocationSearchViewModel.this.getDeviceId());
                }
                // The request runs on the IO scheduler. getService and getDeviceId throw if their
                // setters were not called, and because that happens inside the switchMap function,
                // the exception ends the results stream with an error.
                return ResourceKt.asResource(LocationSearchViewModel.this.getService().searchOperationObjects(request).subscribeOn(Schedulers.io()).toObservable(), null);
            }
        });

        // Subscribers see a Loading value first, before any location or search result exists.
        Observable<Resource<ObjectSnapshot>> startWith = send.startWith(new Resource.Loading<ObjectSnapshot>(null));


        Intrinsics.checkExpressionValueIsNotNull(startWith, "Observable.combineLatest…tWith(Resource.Loading())");
        // replay(1) keeps the most recent Resource for subscribers that arrive later.
        // autoConnect(1) connects upstream on the first subscriber and hands the connection to
        // searchDisposable. The upstream then stays connected even after every subscriber leaves,
        // until onCleared.
        Observable<Resource<ObjectSnapshot>> replayed = ResourceKt.keepData(startWith).replay(1).autoConnect(1, new Action1<Subscription>() {
            @Override
            public final void call(Subscription it) {
                Intrinsics.checkExpressionValueIsNotNull(it, "it");
                searchDisposable = it;
            }
        });


        Intrinsics.checkExpressionValueIsNotNull(replayed, "Observable.combineLatest…{ searchDisposable = it }");
        results = replayed;
    }


    public final String getDeviceId() {
        String id = this.deviceId;
        if (id == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceId");
            throw null;
        }
        return id;
    }

    public final Observable<Resource<ObjectSnapshot>> getResults() {
        return this.results;
    }

    public final EmerecApi getService() {
        EmerecApi api = this.service;
        if (api == null) {
            Intrinsics.throwUninitializedPropertyAccessException("service");
            throw null;
        }
        return api;
    }

    public final void refresh(boolean force) {
        this.refreshSubject.onNext(Unit.INSTANCE);
    }

    public final void search(String str) {
        Intrinsics.checkParameterIsNotNull(str, "text");
        this.queryInput.onNext(str);
    }

    /**
     * Must be assigned through setDeviceId before a search runs; getDeviceId reads it for every
     * request.
     */
    public String deviceId;

    public EmerecApi service;

    public final void setDeviceId(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.deviceId = str;
    }

    public final void setService(EmerecApi api) {
        Intrinsics.checkParameterIsNotNull(api, "<set-?>");
        this.service = api;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Ends the replayed connection, which also cancels any running location request or search.
        searchDisposable.unsubscribe();
    }
}
