/*
 * Handles the result of updating a single setting. A failure sets the settings-sync-failed
 * preference, and success changes nothing, so this callback never clears that flag.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.Context;

import rx.SingleSubscriber;

public final class SettingSaveErrorCallback extends SingleSubscriber<Void> {

  final Context context;

  SettingSaveErrorCallback(final Context context) {
    this.context = context;
  }

  @Override
  public void onError(final Throwable error) {
    error.printStackTrace();
    AppPreferences.setSettingsSyncFailed(context, true);
  }

  @Override
  public void onSuccess(final Void value) {
  }
}
