/*
 * Singleton key extractor that returns a status's first name; the response list uses it as the
 * third sort key, after response state and last name, to break ties.
 */
package at.gallavel.emerec.feed.attendance;

import androidx.annotation.NonNull;

import at.gallavel.emerec.mobile.model.MobileUserStatus;

import kotlin.jvm.functions.Function1;

final class FirstNameSelector implements Function1<MobileUserStatus, String> {
    public static final FirstNameSelector INSTANCE = new FirstNameSelector();

    @NonNull
    @Override
    public final String invoke(@NonNull MobileUserStatus it) {
        return it.getFirstName();
    }

    FirstNameSelector() {
    }
}
