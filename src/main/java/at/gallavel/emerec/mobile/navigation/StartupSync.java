/*
 * Applies the server's startup configuration to local preferences and storage, and pushes local
 * state back to the server. applyStartupData copies account data and permissions into
 * AppPreferences, wipes stored map objects and feed when feed permissions change, merges server
 * settings into the shared preferences file, then fills in location defaults. The send and upload
 * methods each build a new API client and post on the io scheduler. Their results arrive on the
 * main thread in the three callback classes, which record the outcome in preference flags or in
 * the map-object content provider.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import at.gallavel.emerec.feed.OperationDetailActivity;
import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.database.FeedStore;
import at.gallavel.emerec.mobile.database.MapObjectDao;
import at.gallavel.emerec.mobile.model.AppConfig;
import at.gallavel.emerec.mobile.model.DetailLevel;
import at.gallavel.emerec.mobile.model.InitialRequestParameters;
import at.gallavel.emerec.mobile.model.OperationStatus;
import at.gallavel.emerec.mobile.model.ResponseState;
import at.gallavel.emerec.mobile.model.Setting;
import at.gallavel.emerec.mobile.model.SettingDataModel;
import at.gallavel.emerec.mobile.model.SettingsListDataModel;
import at.gallavel.emerec.mobile.model.TargetType;
import at.gallavel.emerec.mobile.model2.OperationItem;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;
import at.gallavel.emerec.mobile.service.LocationTrackingService;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Stateless singleton: the private constructor leaves the static instance as the only object, and
 * every method works only on the Context passed to it.
 */
public final class StartupSync {

  public static final StartupSync instance = new StartupSync();

  private StartupSync() {
  }

  public final InitialRequestParameters createClientInfo(final Context context) {
    AppUtils appUtils = AppUtils.INSTANCE;
    String uniqueId = appUtils.getOrCreateUniqueId(context);
    FirebaseInstanceId firebaseInstance = FirebaseInstanceId.getInstance();
    String token = firebaseInstance.getToken();
    // Registration may not have produced a token yet, so an empty string is sent instead of null.
    if (null == token) {
      token = "";
    }
    String deviceName = appUtils.getDeviceName();
    Locale locale = Locale.getDefault();
    String language = locale.getLanguage();
    Locale locale1 = Locale.getDefault();
    // Builds a language tag such as "de-AT" from the default locale; when the locale has no
    // country the result ends in a bare dash, e.g. "de-".
    String preferredLanguage = language + "-" + locale1.getCountry();
    String versionCode = String.valueOf(1139);
    return new InitialRequestParameters(uniqueId, token, deviceName, preferredLanguage, versionCode, "android");
  }

  public final void applyStartupData(final Context context, AppConfig startupData) {
    AppPreferences.setAccountId(context, startupData.getAccount().getAccountId());
    AppPreferences.setDbDeviceId(context, startupData.getAccount().getDbDeviceId());
    AppPreferences.setShowFeedPermission(context, !startupData.getFeedOrgs().isEmpty());
    AppPreferences.setShowContactsPermission(context, startupData.getShowContacts());
    AppPreferences.setShowUserResponses(context, !startupData.getOperationResponseOrgs().isEmpty());
    AppPreferences.setShowUserResponsesDetail(context,
        !startupData.getOperationResponseDetailOrgs().isEmpty());
    AppPreferences.setCanCreateOperations(context, startupData.getCreateOperations());
    AppPreferences.setLocationTransmissionPermitted(context,
        startupData.getLocationTransmissionPermitted());
    // Permission is stored first and then the tracking service is stopped, so a revoked permission
    // takes effect at once rather than at the next service start.
    if (!startupData.getLocationTransmissionPermitted()) {
      // disable transmission if not permitted
      context.stopService(LocationTrackingService.Companion.getIntent(context));
    }

    AppPreferences.setDisplayName(context, startupData.getAccount().getTitle());

    // migrate old location permissions
    if (Objects.equals(AppPreferences.getLocationUserType(context), TargetType.PERSON.name())) {
      AppPreferences.setLocationUserType(context, DetailLevel.NORMAL.name());
    } else if (Objects.equals(AppPreferences.getLocationUserType(context), TargetType.VEHICLE.name())) {
      AppPreferences.setLocationUserType(context, DetailLevel.EXTENSIVE.name());
    } else if (Objects.equals(AppPreferences.getLocationUserType(context), DetailLevel.NONE.name())) {
      AppPreferences.setLocationTransmissionEnabled(context, false);
    }

    // Permissions are compared by their string form, so any difference in that string, including
    // element order if the collection keeps one, counts as a change.
    String newFeedPermissions = startupData.getFeedOrgs().toString();
    if (!Objects.equals(AppPreferences.getOrgFeedPermissions(context), newFeedPermissions)) {
      // clear feed and everything else if permissions have changed
      AppPreferences.setFeedPermissionsChanged(context, true);
      MapObjectDao mapObjectDao = new MapObjectDao(context);
      // The DAO is opened before deleteAll; map objects and the feed store are both wiped so no
      // data from orgs that are no longer permitted stays on the device.
      mapObjectDao.open();
      mapObjectDao.deleteAll();
      mapObjectDao.clear();
      FeedStore feedStore = new FeedStore(context);
      feedStore.deleteAll();
    } else {
      AppPreferences.setFeedPermissionsChanged(context, false);
    }
    // The new string is saved after the comparison, so the changed flag describes this startup
    // only and is reset on the next unchanged startup.
    AppPreferences.setOrgFeedPermissions(context, newFeedPermissions);

    // The response-changed flag becomes true if either the detail-org list or the response-org
    // list differs from what is stored.
    if (Objects.equals(AppPreferences.getOrgResponseDetailPermissions(context),
        startupData.getOperationResponseDetailOrgs().toString())
        && Objects.equals(AppPreferences.getOrgResponsePermissions(context),
        startupData.getOperationResponseOrgs().toString())) {
      AppPreferences.setResponsePermissionsChanged(context, false);
    } else {
      AppPreferences.setResponsePermissionsChanged(context, true);
    }
    AppPreferences.setOrgResponseDetailPermissions(context,
        startupData.getOperationResponseDetailOrgs().toString());
    AppPreferences.setOrgResponsePermissions(context,
        startupData.getOperationResponseOrgs().toString());

    // Settings are merged before initLocationDefaults runs, and after the migration above has
    // already rewritten the old location type values.
    storeSettings(startupData, context);

    initLocationDefaults(context);

    // Even when feed permissions are unchanged, the feed is cleared whenever the account has no
    // feed orgs at all.
    if (!AppPreferences.getShowFeedPermission(context)) {
      FeedStore feedStore = new FeedStore(context);
      feedStore.deleteAll();
    }
  }

  private final void initLocationDefaults(final Context context) {
    // Only a NONE type is replaced. The new default is sent to the server and stored locally, with
    // location sharing marked as not permitted.
    if (Objects.equals(AppPreferences.getLocationUserType(context), DetailLevel.NONE.name())) {
      DetailLevel defaultLevel = DetailLevel.NORMAL;
      sendSetting(context, "location_user_type", defaultLevel.name());
      sendSetting(context, "share_location_permitted", false);
      AppPreferences.setLocationUserType(context, defaultLevel.name());
      AppPreferences.setShareLocationPermitted(context, false);
    }
  }

  /**
   * Merges server settings into the preferences file, typing each value by its id so that
   * uploadLocalSettings can read it back with the matching getter.
   */
  private final void storeSettings(AppConfig startupData, final Context context) {
    SharedPreferences preferences =
        context.getSharedPreferences("emerec_preferences", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    for (Setting setting : startupData.getSettings()) {
      // don't overwrite local setting
      if (setting.getOverwriteClientValue() || !preferences.contains(setting.getId())) {
        switch (setting.getId()) {
          case "show_hidden_operation_objects":
          case "start_navigation_immediately":
          case "operation_voice_response":
          case "share_location_permitted":
          case "push_notification_bring_app_to_front":
          case "onboarding_finished":
            // Boolean.parseBoolean yields true only for "true", ignoring case; any other text,
            // including null, stores false.
            editor.putBoolean(setting.getId(), Boolean.parseBoolean(setting.getValue()));
            break;
          case "operation_voice_response_repetition_count":
          case "custom_volume_value":
          case "notification_feed_sound_volume_value":
            // A non-numeric value makes parseInt throw NumberFormatException. That ends this
            // method before apply, so none of the queued settings are written and the rest of
            // applyStartupData is skipped.
            editor.putInt(setting.getId(), Integer.parseInt(setting.getValue()));
            break;
          case "location_transmission_enabled":
            // don't override local location_transmission_enabled setting
            break;
          default:
            editor.putString(setting.getId(), setting.getValue());
        }
      }
    }
    // apply commits all queued edits together and writes them to disk asynchronously.
    editor.apply();
  }

  private final void sendOperationResponse(final Context context,
      final OperationItem operationItem) {
    EmerecApi emerecApi =
        RetrofitFactory.instance.createRetrofit(context,
            at.gallavel.emerec.mobile.navigation.AppConfig.getApiUrl(context)).create(EmerecApi.class);
    OperationStatus operationStatus = new OperationStatus();
    operationStatus.setResponseState(operationItem.responseState());
    operationStatus.setOperationId(operationItem.getId());
    // Estimated arrival is sent only for COMING_LATER; toLongOrNull turns a non-numeric time such
    // as "abc" into null instead of throwing.
    if (operationItem.responseState() == ResponseState.COMING_LATER) {
      String arrivalTime = operationItem.getArrivalTime();
      operationStatus.setEstimatedArrival(null != arrivalTime ? kotlin.text.StringsKt.toLongOrNull(arrivalTime) : null);
    }
    // The request runs on the io scheduler and the callback runs on the main thread; a success
    // then clears this operation's sync-failed flag.
    emerecApi.postResponseState(operationStatus)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new OperationResponseCallback(context, operationItem));
  }

  public final void uploadLocalSettings(final Context context) {
    ArrayList<Setting> settingsList = new ArrayList<>();
    SharedPreferences preferences =
        context.getSharedPreferences("emerec_preferences", Context.MODE_PRIVATE);
    // Only ids listed in the settings array that already have a local value are uploaded; absent
    // ids are skipped instead of sent as defaults.
    for (String setting : context.getResources().getStringArray(R.array.settings)) {
      if (preferences.contains(setting)) {
        Object value;
          // These id groups mirror the ones in storeSettings; reading a stored value with a getter
          // of a different type would throw ClassCastException.
          switch (setting) {
            case "show_hidden_operation_objects":
            case "start_navigation_immediately":
            case "operation_voice_response":
            case "share_location_permitted":
            case "push_notification_bring_app_to_front":
            case "onboarding_finished":
              value = preferences.getBoolean(setting, false);
              break;
            case "operation_voice_response_repetition_count":
            case "custom_volume_value":
            case "notification_feed_sound_volume_value":
              value = preferences.getInt(setting, 0);
              break;
            default:
              value = preferences.getString(setting, "");
          }
        // Values go up as strings, e.g. true becomes "true" and 3 becomes "3".
        String valueString = String.valueOf(value);
        settingsList.add(new Setting(setting, valueString, false, false));
      }
    }
    // clearFlag is true, so a successful full upload resets the settings-sync-failed preference.
    this.uploadSettings(context, settingsList, true);
  }

  public final void resendPendingResponses(final Context context) {
    MapObjectDao mapObjectDao = new MapObjectDao(context);
    mapObjectDao.open();
    // The list is fetched before clear is called, and each operation is then posted as its own
    // request, so one failure does not stop the others.
    Iterable<OperationItem> operationList = mapObjectDao.getUnsyncedOperations();
    mapObjectDao.clear();
    for (OperationItem operationItem : operationList) {
      instance.sendOperationResponse(context, operationItem);
    }
  }

  public final void sendSetting(final Context context, final String id, final Object value) {
    EmerecApi emerecApi =
        RetrofitFactory.instance.createRetrofit(context,
            at.gallavel.emerec.mobile.navigation.AppConfig.getApiUrl(context)).create(EmerecApi.class);
    // The value must not be null, because toString is called on it directly.
    String valueString = value.toString();
    String deviceId = AppPreferences.getDeviceId(context);
    emerecApi
        .updateSettingEntry(new SettingDataModel(id, valueString, deviceId))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SettingSaveErrorCallback(context));
  }

  public final void uploadSettings(final Context context, ArrayList<Setting> settingsList,
      boolean clearFlag) {
    EmerecApi emerecApi =
        RetrofitFactory.instance.createRetrofit(context,
            at.gallavel.emerec.mobile.navigation.AppConfig.getApiUrl(context)).create(EmerecApi.class);
    String deviceId = AppPreferences.getDeviceId(context);
    emerecApi
        .updateSettingEntries(new SettingsListDataModel(settingsList, deviceId))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SettingsUploadCallback(clearFlag, context));
  }

  public final void markResponseSyncFailed(final Context context, final long mapObjectId,
      final boolean hasFailed) {
    ContentResolver contentResolver = context.getContentResolver();
    // The update targets the single row addressed by the id appended to the URI, so no selection
    // arguments are passed.
    Uri uri = ContentUris.withAppendedId(OperationDetailActivity.mapObjectUri, mapObjectId);
    ContentValues values = new ContentValues();
    // The flag is stored as an integer, 1 for failed and 0 for synced.
    values.put("response_sync_failed", hasFailed ? 1 : 0);
    contentResolver.update(uri, values, null, null);
  }
}
