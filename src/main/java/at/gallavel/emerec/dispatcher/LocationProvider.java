/*
 * Gets one device location as an RxJava Single from the fused location client. Each subscription
 * checks permissions, then races the cached last location against a live update request; the first
 * one that delivers emits. SingleLocationCallback holds the subscriber for live updates.
 * LocationUnsubscriber is registered on the subscriber so that unsubscribing removes the updates
 * and detaches the callback.
 */
package at.gallavel.emerec.dispatcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.TimeUnit;

import rx.Single;
import rx.SingleSubscriber;
import rx.subscriptions.Subscriptions;

public final class LocationProvider {

    private final Context context;

    /**
     * Returns the oldest elapsed-realtime timestamp still counted as fresh, which is now minus 20
     * seconds in nanoseconds. At 100 s uptime the threshold is 80 s, so a fix taken at 85 s is
     * accepted and one taken at 75 s is not.
     */
    private final long getStaleThreshold() {
        return SystemClock.elapsedRealtimeNanos() - TimeUnit.SECONDS.toNanos(20L);
    }

    @SuppressLint("MissingPermission")
    public final Single<Location> requestLocation() {
        // The work runs again for every subscriber, so each subscription gets its own client,
        // listener and update request.
        return Single.create(new Single.OnSubscribe<Location>() {
            @SuppressLint("RestrictedApi")
            @Override
            public final void call(final SingleSubscriber<? super Location> emitter) {
                final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(LocationProvider.this.context);
                // This fails only when neither fine nor coarse location is granted.
                if (ContextCompat.checkSelfPermission(LocationProvider.this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(LocationProvider.this.context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!emitter.isUnsubscribed()) {
                        // The error is only delivered while someone is still subscribed.
                        emitter.onError(new IllegalStateException("no permission"));
                    }

                } else {
                    // A null or stale cached fix emits nothing; the Single then waits for the live
                    // update request below.
                    client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public final void onSuccess(final Location location) {
                            SingleSubscriber<? super Location> subscriber = emitter;
                            if (!subscriber.isUnsubscribed() && location != null) {
                                // the cached location is only used while it is recent
                                if (location.getElapsedRealtimeNanos() > getStaleThreshold()) {
                                    emitter.onSuccess(location);
                                }

                            }
                        }
                    });
                    // Updates come every 1 s, never faster than 500 ms, and only after 5 m of
                    // movement, with balanced power accuracy.
                    LocationRequest request = LocationRequest.create().setFastestInterval(500L).setInterval(1000L).setSmallestDisplacement(5.0F).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    SingleLocationCallback callback = new SingleLocationCallback(emitter);
                    // A null looper makes the callbacks run on the calling thread's looper.
                    client.requestLocationUpdates(request, callback, null);
                    // When the subscriber unsubscribes, this stops the updates and clears the
                    // callback's subscriber reference.
                    emitter.add(Subscriptions.create(new LocationUnsubscriber(client, callback)));
                }
            }
        });
    }

    public LocationProvider(Context context) {
        super();
        this.context = context;
    }

    /**
     * Bridges fused location updates to one SingleSubscriber. It forwards results while the
     * subscriber is set and drops them once detach has cleared it.
     */
    static final class SingleLocationCallback extends LocationCallback {
        private SingleSubscriber<? super Location> subscriber;

        public final void detach() {
            this.subscriber = null;
        }

        @Override
        public void onLocationResult(LocationResult result) {
            Location lastLocation;
            // The field is read once into a local, so a detach between the checks below cannot
            // cause a null dereference.
            SingleSubscriber<? super Location> subscriber = this.subscriber;
            if (subscriber != null) {
                if (result != null) {
                    if (!subscriber.isUnsubscribed()) {
                        lastLocation = result.getLastLocation();
                        if (lastLocation != null) {
                            subscriber.onSuccess(lastLocation);
                        } else {
                            // A result without a location emits nothing and is only recorded, so
                            // the Single keeps waiting for a later update.
                            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("Callback last location returned was `null`"));
                        }
                    }
                }
            }

        }

        public SingleLocationCallback(SingleSubscriber<? super Location> emitter) {
            super();
            this.subscriber = emitter;
        }
    }
}
