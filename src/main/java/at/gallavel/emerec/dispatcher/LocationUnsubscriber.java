/*
 * Runs when a location subscription ends. It stops the fused location updates and then detaches
 * the callback.
 */
package at.gallavel.emerec.dispatcher;

import com.google.android.gms.location.FusedLocationProviderClient;

import rx.functions.Action0;

final class LocationUnsubscriber implements Action0 {
    final FusedLocationProviderClient client;

    final LocationProvider.SingleLocationCallback callback;

    public final void call() {
        this.client.removeLocationUpdates(this.callback);
        // Detaching makes any result already queued for delivery find no subscriber, so it is
        // ignored.
        this.callback.detach();
    }

    LocationUnsubscriber(FusedLocationProviderClient client, LocationProvider.SingleLocationCallback callback) {
        this.client = client;
        this.callback = callback;
    }
}
