/*
 * Rx combiner that combineLatest uses to pack the latest location and the latest query text into
 * one Kotlin Pair, in that order, without inspecting or changing either value.
 */
package at.gallavel.emerec.dispatcher;

import android.location.Location;

import kotlin.Pair;

import rx.functions.Func2;

final class LocationQueryZip<T1, T2, R> implements Func2<Location, String, Pair<Location, String>> {
    public static final LocationQueryZip INSTANCE = new LocationQueryZip();

    @Override
    public final Pair<Location, String> call(Location t1, String t2) {
        return new Pair<>(t1, t2);
    }
}
