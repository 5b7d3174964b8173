/*
 * Rx error handler for the location stream: whatever Throwable arrives, a timeout included, it
 * returns the shared unknown-location sentinel, so the stream emits a value and carries on instead
 * of failing.
 */
package at.gallavel.emerec.dispatcher;

import android.location.Location;

import rx.functions.Func1;

final class FallbackLocationFunc<T, R> implements Func1<Throwable, Location> {
    public static final FallbackLocationFunc INSTANCE = new FallbackLocationFunc();

    @Override
    public final Location call(Throwable err) {
        return UnknownLocation.getUnknownLocation();
    }
}
