/*
 * Re-sends a refreshed Firebase token to the server with the push-enabled state currently stored
 * in AppPreferences. onTokenRefreshed starts a thread that writes the app version code, builds a
 * RegistrationInfo and sends it only when an auth token exists. The request runs on the io
 * scheduler, and its success callback on the main thread updates the push flag and stored
 * registration id. Unlike GcmRegistrar it does no Play services check.
 */
package at.gallavel.emerec.mobile.gcm_notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import at.gallavel.emerec.mobile.model.RegistrationInfo;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.AppUtils;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TokenRefresher
{
  private static final String PROPERTY_APP_VERSION = "appVersion";
  private              Context  appContext;

  private RegistrationInfo pendingRegistration;

  public TokenRefresher(final Context appContext)
  {
    this.appContext = appContext;
  }


  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(final Context context)
  {
    try {
      final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return packageInfo.versionCode;
    }
    catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * Stores the app versionCode in the application's {@code SharedPreferences}
   * and sends the registration to the server.
   *
   * @param registrationId pendingRegistration ID
   */
  private void saveRegistration(final String registrationId, final boolean registrationState)
  {
    // The preferences file is named after GcmRegistrar, so both classes write the same appVersion
    // entry.
    final SharedPreferences prefs = appContext.getSharedPreferences(GcmRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
    final int appVersion = getAppVersion(appContext);

    prefs.edit().putInt(PROPERTY_APP_VERSION, appVersion).apply();

    // Held in a field that is cleared only on success or when null is sent, so a send skipped for
    // lack of an auth token leaves the info in this instance.
    pendingRegistration = new RegistrationInfo();
    pendingRegistration.setRegistrationId(registrationId);
    pendingRegistration.setClientTimestamp(System.currentTimeMillis());
    pendingRegistration.setRegistrationState(registrationState);
    pendingRegistration.setDeviceId(AppUtils.INSTANCE.getOrCreateUniqueId(appContext));
    sendRegistrationIfLoggedIn(pendingRegistration);
  }

  /**
   * Runs {@link #saveRegistration(String, boolean)} on a background thread.
   *
   * @param registrationId pendingRegistration ID
   */
  private void saveRegistrationAsync(final boolean registrationState, final String registrationId)
  {
    final Runnable task = () -> saveRegistration(registrationId, registrationState);

    new Thread(task).start();
  }

  private void sendRegistrationToServer(final RegistrationInfo info)
  {
    if (info == null) {
      pendingRegistration = null;
      return;
    }

    final EmerecApi api = RetrofitFactory.instance.createRetrofit(appContext, AppConfig.getApiUrl(appContext))
      .create(EmerecApi.class);

    // The device id from AppPreferences overwrites the unique id set in saveRegistration.
    info.setDeviceId(AppPreferences.getDeviceId(appContext));
    api.registerGcm(info)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new SingleSubscriber<Void>()
      {
        @Override
        public void onSuccess(final Void value)
        {
          pendingRegistration = null;
          AppPreferences.setPushNotificationEnabled(appContext, info.getRegistrationState());
          // With the stored flag true the refreshed token becomes the saved registration id; with
          // it false the id is saved as an empty string.
          if(info.getRegistrationState()){
            AppPreferences.setRegistrationId(appContext, info.getRegistrationId());
          }else{
            AppPreferences.setRegistrationId(appContext, "");
          }
        }

        @Override
        public void onError(final Throwable error)
        {
          // Errors are only logged, so the stored id keeps the previous token until a later send
          // succeeds.
          error.printStackTrace();
        }
      });
  }

  private void sendRegistrationIfLoggedIn(final RegistrationInfo info)
  {
    // Without an auth token nothing is sent, and the stored preferences keep the old token.
    if (!AppPreferences.getAuthToken(appContext).isEmpty())
      sendRegistrationToServer(info);
  }

  public void onTokenRefreshed(String refreshedToken)
  {
    // The registration state sent is the stored push flag, so a refresh while notifications are
    // off re-sends an unregistration with the new token.
    saveRegistrationAsync(AppPreferences.getPushNotificationEnabled(appContext), refreshedToken);
  }
}
