/*
 * Kotlin property delegate holding one RxJava Subscription. Assigning a new value unsubscribes the
 * old one first, so the property keeps at most one live subscription.
 */
package at.gallavel.emerec.mobile.navigation;

import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

final class SubscriptionDelegate implements ReadWriteProperty<Object, Subscription> {

    private Subscription subscription;

    @Override
    public Subscription getValue(Object thisRef, KProperty<?> property) {
        return this.subscription;
    }

    @Override
    public void setValue(Object thisRef, KProperty<?> property, Subscription value) {
        this.subscription.unsubscribe();
        this.subscription = value;
    }

    public SubscriptionDelegate() {
        // Starts already unsubscribed, so the first assignment can unsubscribe it without a null
        // check.
        Subscription unsubscribed = Subscriptions.unsubscribed();
        this.subscription = unsubscribed;
    }
}
