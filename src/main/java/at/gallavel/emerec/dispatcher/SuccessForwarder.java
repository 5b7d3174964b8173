/*
 * Adapts a Kotlin one-argument callback to a SingleSubscriber: each invoke passes the map to
 * onSuccess and returns Unit. The activity hands it to MapReadyCallback, so a ready map completes
 * the map Single.
 */
package at.gallavel.emerec.dispatcher;

import com.google.android.gms.maps.GoogleMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import rx.SingleSubscriber;

final class SuccessForwarder implements Function1<GoogleMap, Unit> {
  private final SingleSubscriber subscriber;

  public final void onSuccess(GoogleMap map) {
    this.subscriber.onSuccess(map);
  }

  SuccessForwarder(SingleSubscriber subscriber) {
    this.subscriber = subscriber;
  }

  @Override
  public Unit invoke(GoogleMap map) {
    this.onSuccess(map);
    return Unit.INSTANCE;
  }
}
