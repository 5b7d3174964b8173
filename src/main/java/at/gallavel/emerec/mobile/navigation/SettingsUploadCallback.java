/*
 * Handles the result of a bulk settings upload. Failure sets the settings-sync-failed preference.
 * On success the flag is cleared only when clearFailedFlag is true, so callers choose whether a
 * successful upload counts as a full resync.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.Context;

import rx.SingleSubscriber;

public final class SettingsUploadCallback extends SingleSubscriber<Void> {

  final boolean clearFailedFlag;
  final Context context;

  SettingsUploadCallback(final boolean clearFailedFlag, final Context context) {
    this.clearFailedFlag = clearFailedFlag;
    this.context = context;
  }

  @Override
  public void onError(final Throwable error) {
    error.printStackTrace();
    AppPreferences.setSettingsSyncFailed(context, true);
  }

  @Override
  public void onSuccess(final Void putSettingsResponse) {
    if (clearFailedFlag) {
      AppPreferences.setSettingsSyncFailed(context, false);
    }
  }
}
