/*
 * Singleton key extractor that returns a status's last name; the response list sorts by it second,
 * after response state and before first name.
 */
package at.gallavel.emerec.feed.attendance;

import androidx.annotation.NonNull;

import at.gallavel.emerec.mobile.model.MobileUserStatus;

import kotlin.jvm.functions.Function1;

final class LastNameSelector implements Function1<MobileUserStatus, String> {
    public static final LastNameSelector INSTANCE = new LastNameSelector();

    @NonNull
    @Override
    public final String invoke(@NonNull MobileUserStatus it) {
        return it.getLastName();
    }

    LastNameSelector() {
    }
}
