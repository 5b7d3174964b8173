/*
 * Sends this device's Firebase token to the server to enable or disable push notifications.
 * register and unregister first check Google Play services, then start a thread that records the
 * app version code in a private preferences file named after this class. That thread builds a
 * RegistrationInfo into pendingRegistration and passes it on only when an auth token is stored.
 * The server call runs on the io scheduler and reports back on the main thread, where success
 * clears pendingRegistration and stores the push flag and registration id in AppPreferences.
 */
package at.gallavel.emerec.mobile.gcm_notifications;

import android.app.Activity;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.atomic.AtomicInteger;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GcmRegistrar
{
  private static final String            PROPERTY_APP_VERSION = "appVersion";
  private final        AtomicInteger     msgId                = new AtomicInteger();
  /**
   * Set on the background thread in saveRegistration and cleared on the main thread after a
   * successful send. It stays set when there is no auth token or the call fails.
   */
  private              RegistrationInfo  pendingRegistration;
  /**
   * Static, so the constructor's assignment replaces the context for every instance.
   */
  private static       Context           appContext;

  public GcmRegistrar(final Context appContext, final String senderId, final String serverAddress)
  {
    this.appContext = appContext;
  }

  /**
   * Check the device to make sure it has the Google Play Services APK. If it
   * doesn't, display a dialog that allows users to download the APK from the
   * Google Play Store or enable it in the device's system settings.
   */
  private boolean checkPlayServices(final Activity activity)
  {
    // Any result other than SUCCESS returns false. When the error is user-recoverable a dialog is
    // shown over the given activity first, yet false is still returned.
    final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);
    if (resultCode != ConnectionResult.SUCCESS) {
      if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
      }
      return false;
    }
    return true;
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private static int getAppVersion(final Context context)
  {
    try {
      // NameNotFoundException is rethrown unchecked, which ends the background thread that called
      // this.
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
    final SharedPreferences prefs = appContext.getSharedPreferences(GcmRegistrar.class.getSimpleName(), Context.MODE_PRIVATE);
    final int appVersion = getAppVersion(appContext);

    prefs.edit().putInt(PROPERTY_APP_VERSION, appVersion).apply();

    pendingRegistration = new RegistrationInfo();
    pendingRegistration.setRegistrationId(registrationId);
    pendingRegistration.setClientTimestamp(System.currentTimeMillis());
    pendingRegistration.setRegistrationState(registrationState);
    // This id is replaced by AppPreferences.getDeviceId in sendRegistrationToServer before the
    // request is sent.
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

    // A new Retrofit client is built for each send, from the configured API url.
    final EmerecApi api = RetrofitFactory.instance.createRetrofit(appContext, AppConfig.getApiUrl(appContext))
      .create(EmerecApi.class);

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
          // Registering stores the sent token and unregistering stores an empty string, so the
          // saved id follows the last state the server accepted.
          if(info.getRegistrationState()){
            AppPreferences.setRegistrationId(appContext, info.getRegistrationId());
          }else{
            AppPreferences.setRegistrationId(appContext, "");
          }
        }

        @Override
        public void onError(final Throwable error)
        {
          // Failure is only logged: preferences stay as they were and pendingRegistration keeps
          // the info.
          error.printStackTrace();
        }
      });
  }

  private void sendRegistrationIfLoggedIn(final RegistrationInfo info)
  {
    // Without an auth token nothing is sent, and the registration stays in pendingRegistration.
    if (!AppPreferences.getAuthToken(appContext).isEmpty())
      sendRegistrationToServer(info);
  }

  public void register(final Activity activity)
  {
    // The token is read before the Play services check and is passed unchanged to the background
    // send.
    final String registrationId = FirebaseInstanceId.getInstance().getToken();
    if (checkPlayServices(activity)) {
      saveRegistrationAsync(true, registrationId);
    }
    else {
      // Without Play services nothing is sent and push notifications are recorded as disabled.
      AppPreferences.setPushNotificationEnabled(appContext, false);
    }
  }

  public void unregister(final Activity activity)
  {
    final String registrationId = FirebaseInstanceId.getInstance().getToken();
    if (checkPlayServices(activity)) {
      saveRegistrationAsync(false, registrationId);
    }
    else {
      // Without Play services nothing is sent and the push flag is set to true, leaving
      // notifications recorded as enabled.
      AppPreferences.setPushNotificationEnabled(appContext, true);
    }
  }
}
