/*
 * Gives callers a fresh subscription-holding delegate for each property.
 */
package at.gallavel.emerec.mobile.navigation;

import kotlin.properties.ReadWriteProperty;
import rx.Subscription;

public final class SubscriptionDelegateKt {
    public static final ReadWriteProperty<Object, Subscription> createDelegate() {
        return new SubscriptionDelegate();
    }
}
