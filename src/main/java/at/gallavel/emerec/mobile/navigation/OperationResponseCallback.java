/*
 * Handles the result of posting one operation response. On success it clears the
 * response_sync_failed flag for that operation's row. On error it only logs, so the flag stays as
 * it was.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.Context;

import at.gallavel.emerec.mobile.model2.OperationItem;

import rx.SingleSubscriber;

public final class OperationResponseCallback extends SingleSubscriber<Void> {

  final Context context;
  final OperationItem operationItem;

  OperationResponseCallback(final Context context, final OperationItem operationItem) {
    this.context = context;
    this.operationItem = operationItem;
  }

  @Override
  public void onError(final Throwable error) {
    error.printStackTrace();
  }

  @Override
  public void onSuccess(final Void value) {
    StartupSync.instance.markResponseSyncFailed(context, operationItem.getId(), false);
  }
}
