/*
 * Singleton key extractor that gives a status's response state, boxed to Integer through invoke so
 * compareBy can compare it. As the first sort key, it groups responses by state in ascending
 * order.
 */
package at.gallavel.emerec.feed.attendance;

import androidx.annotation.NonNull;

import at.gallavel.emerec.mobile.model.MobileUserStatus;

import kotlin.jvm.functions.Function1;

final class ResponseStateSelector implements Function1<MobileUserStatus, Integer> {
    public static final ResponseStateSelector INSTANCE = new ResponseStateSelector();

    public final int getResponseState(@NonNull MobileUserStatus it) {
        return it.getResponseState();
    }

    @Override
    public Integer invoke(MobileUserStatus it) {
        return getResponseState(it);
    }

    ResponseStateSelector() {
    }
}
