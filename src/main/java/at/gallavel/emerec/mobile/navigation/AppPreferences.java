/*
 * Stores and reads the app's account data, tokens, notification sounds, sync behaviour, navigation
 * targets and map state as key-value pairs in one private SharedPreferences file. Every accessor
 * opens that file through getPreferences, so all methods share one store, and clearPreferences
 * wipes every key at once. Setters write with either apply (asynchronous disk write, no result) or
 * commit (synchronous; some setters return its success flag), and getters supply a fixed default
 * when a key is absent. Several flags and numbers are stored as text and parsed on read, so each
 * key must be written with the type its getter reads, or the read throws ClassCastException.
 * Enum-valued settings are kept as constant names and fall back to a default constant when the
 * stored text does not parse.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import at.gallavel.emerec.mobile.contacts.ContactListActivity;
import at.gallavel.emerec.mobile.model.DetailLevel;
import at.gallavel.emerec.mobile.model.LocationMode;
import at.gallavel.emerec.mobile.model.SyncType;
import at.gallavel.emerec.mobile.model.UpdateMode;
import at.gallavel.emerec.mobile.model2.ObjectType;
import at.gallavel.emerec.mobile.preferences.NavigationSettingsFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * All members are static, and each call takes a Context that is used only to open the shared
 * preferences file.
 */
public class AppPreferences {

    private static final LocationMode defaultLocationMode = LocationMode.ACCURATE;
    /**
     * Default trigger for the first geographic-context sync. The next two defaults alias this one
     * through a chain, so changing it also changes the first-location default and the polling
     * default.
     */
    private static final SyncType defaultFirstGeoContextSyncTrigger = SyncType.GEOGRAPHIC_CONTEXT_OBJECT_SYNC;
    private static final SyncType defaultFirstLocationSyncTrigger = defaultFirstGeoContextSyncTrigger;
    /**
     * Default update mode used by getSyncMethod, both as the value returned for an absent key and
     * as the result when the stored text fails to parse.
     */
    private static final UpdateMode defaultSyncMethod = UpdateMode.PUSH;
    private static final SyncType defaultPollingSyncTrigger = defaultFirstLocationSyncTrigger;
    /**
     * Boolean defaults are turned into the text "true" or "false" for settings stored as strings.
     * defaultShowHiddenOperationObjects and defaultOfflineMode alias this field through a chain,
     * so all three resolve to false.
     */
    private static final Boolean defaultSendInventoryOnFullObjectSync = Boolean.FALSE;
    private static final Boolean defaultSendInventoryOnGeographicContextSync = Boolean.TRUE;
    private static final Boolean defaultShowHiddenOperationObjects = defaultSendInventoryOnFullObjectSync;
    private static final Boolean defaultOfflineMode = defaultShowHiddenOperationObjects;
    /**
     * defaultTrue and defaultFalse supply the textual defaults for the push-notification and
     * location-transmission flags, which are stored as strings rather than booleans.
     */
    private static final Boolean defaultTrue = Boolean.TRUE;
    private static final Boolean defaultFalse = Boolean.FALSE;

    /**
     * Removes every key in the file, including tokens, account ids and map state. It uses commit,
     * so the wipe reaches disk before the call returns. The success flag that commit returns is
     * discarded.
     */
    public static void clearPreferences(final Context pContext) {
        getPreferences(pContext)
                .edit()
                .clear()
                .commit();
    }

    /**
     * Passing a null Boolean throws NullPointerException, because putBoolean takes a primitive and
     * the value is unboxed.
     */
    public static void setCloseMaptrip(final Context pContext, final Boolean value) {
        getPreferences(pContext).edit().putBoolean("close_maptrip", value).apply();
    }

    public static Boolean getCloseMaptrip(final Context pContext) {
        // Reads true when the flag has never been written.
        return getPreferences(pContext).getBoolean("close_maptrip", true);
    }

    /**
     * The text is expected as "latitude,longitude", which is the format
     * getMaptripDestinationLocation splits and parses.
     */
    public static void setMaptripDestination(final Context pContext, final String value) {
        getPreferences(pContext).edit().putString("maptrip_destination", value).apply();
    }

    /**
     * For "48.2,16.37" the split yields two fields, so the result has latitude 48.2 and longitude
     * 16.37. An absent key, text without a comma, or text with three or more fields falls through
     * to the else branch. String.split drops trailing empty strings, so "48.2,16.37," still parses
     * as two fields.
     */
    public static Location getMaptripDestinationLocation(final Context pContext) {
        String location = getPreferences(pContext).getString("maptrip_destination", "");
        String[] locationParts = location.split(",");

        // Exactly two fields are required. If a field is not numeric, parseDouble throws
        // NumberFormatException, and nothing here catches it.
        if (locationParts.length == 2) {
            Location destinationLocation = new Location("");
            destinationLocation.setLatitude(Double.parseDouble(locationParts[0]));
            destinationLocation.setLongitude(Double.parseDouble(locationParts[1]));
            return destinationLocation;
        }
        else {
            // A new Location starts with latitude and longitude 0, so this fallback carries the
            // same coordinates as a real point at 0,0.
            return new Location("");
        }
    }

    /**
     * Opens the single preferences file that every accessor in this class reads and writes.
     * MODE_PRIVATE limits access to the calling app.
     */
    private static SharedPreferences getPreferences(final Context pContext) {
        return pContext.getSharedPreferences("emerec_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The id is kept as text and converted to a number only when it is read back through
     * getDbDeviceId.
     */
    public static void setDbDeviceId(final Context pContext, final String pValue) {
        getPreferences(pContext)
                    .edit()
                    .putString("db_device_id", pValue)
                    .apply();
    }

    /**
     * Parses the stored text as a long: "42" yields 42. An absent key or any non-numeric text
     * makes parseLong throw NumberFormatException, and the method then returns -1.
     */
    public static Long getDbDeviceId(final Context pContext) {
        try {
            return Long.parseLong(getPreferences(pContext).getString("db_device_id", ""));
        }
        catch (final NumberFormatException pException) {
            return -1L;
        }
    }

    /**
     * Written with apply: later reads in this process see the new value at once, while the disk
     * write happens in the background and a failure there is not reported.
     */
    public static void setDeviceId(final Context pContext, final String pDeviceId) {
        getPreferences(pContext)
                .edit()
                .putString("device_id", pDeviceId)
                .apply();
    }

    public static String getDeviceId(final Context pContext) {
        // Returns an empty string when no id has been stored.
        return getPreferences(pContext).getString("device_id", "");
    }

    /**
     * Uses commit, so the token is on disk before the call returns. The success flag is dropped
     * rather than returned.
     */
    public static void setFcmToken(final Context pContext, final String pToken) {
        getPreferences(pContext)
                .edit()
                .putString("fcm_token", pToken)
                .commit();
    }

    public static void setBaseEndpointUrl(final Context pContext, final String pUrl) {
        getPreferences(pContext)
                .edit()
                .putString("base_endpoint_url", pUrl)
                .apply();
    }

    /**
     * Unlike most string getters here, the endpoint and namespace getters default to null, so
     * callers must handle a missing value.
     */
    public static String getBaseEndpointUrl(final Context pContext) {
        return getPreferences(pContext).getString("base_endpoint_url", null);
    }

    public static void setAccountEndpointUrl(final Context pContext, final String pUrl) {
        getPreferences(pContext)
                .edit()
                .putString("account_endpoint_url", pUrl)
                .apply();
    }

    public static String getAccountEndpointUrl(final Context pContext) {
        return getPreferences(pContext).getString("account_endpoint_url", null);
    }

    public static void setSocketEndpointUrl(final Context pContext, final String pUrl) {
        getPreferences(pContext)
                .edit()
                .putString("socket_endpoint_url", pUrl)
                .apply();
    }

    public static String getSocketEndpointUrl(final Context pContext) {
        return getPreferences(pContext).getString("socket_endpoint_url", null);
    }

    public static void setSocketNamespace(final Context pContext, final String pNamespace) {
        getPreferences(pContext)
                .edit()
                .putString("socket_namespace", pNamespace)
                .apply();
    }

    public static String getSocketNamespace(final Context pContext) {
        return getPreferences(pContext).getString("socket_namespace", null);
    }

    /**
     * Returns the result of commit, which is true only when the new value was written to
     * persistent storage.
     */
    public static boolean setAuthToken(final Context pContext, final String pAuthToken) {
        return getPreferences(pContext)
                .edit()
                .putString("auth_token", pAuthToken)
                .commit();
    }

    public static String getAuthToken(final Context pContext) {
        return getPreferences(pContext).getString("auth_token", "");
    }

    /**
     * Behaves like setAuthToken: a synchronous write whose success flag is passed back to the
     * caller.
     */
    public static boolean setRefreshToken(final Context pContext, final String pRefreshToken) {
        return getPreferences(pContext)
                .edit()
                .putString("refresh_token", pRefreshToken)
                .commit();
    }

    public static String getRefreshToken(final Context pContext) {
        return getPreferences(pContext).getString("refresh_token", "");
    }

    /**
     * Stored under "accountAuth", which is a different key from the "account_auth" read by
     * getAccountAuth. Values written here are seen only through getAccountAuthLegacy.
     */
    public static void setAccountAuthLegacy(final Context pContext, final String pAuth) {
        getPreferences(pContext)
                .edit()
                .putString("accountAuth", pAuth)
                .commit();
    }

    public static String getAccountAuthLegacy(final Context pContext) {
        return getPreferences(pContext).getString("accountAuth", "");
    }

    /**
     * The flag is stored as the text "true" or "false", not as a boolean, so this key must always
     * be read with getString.
     */
    public static void setReconnectFcm(final Context pContext, final boolean pReconnectFcm) {
        getPreferences(pContext)
                .edit()
                .putString("reconnect_fcm", Boolean.toString(pReconnectFcm))
                .apply();
    }

    /**
     * Boolean.valueOf returns true only for text equal to "true", ignoring case. An absent key
     * defaults to "false", and any other stored text also reads as false.
     */
    public static boolean getReconnectFcm(final Context pContext) {
        return Boolean.valueOf(
                getPreferences(pContext).getString("reconnect_fcm", Boolean.toString(false))
        );
    }

    /**
     * Stored as text in the same way as reconnect_fcm, but committed synchronously.
     */
    public static void setPushNotificationEnabled(final Context pContext, final boolean pPushNotificationEnabled) {
        getPreferences(pContext)
                .edit()
                .putString("push_notification_enabled", Boolean.toString(pPushNotificationEnabled))
                .commit();
    }

    /**
     * Reads as enabled when the key is absent, because defaultTrue becomes the text "true".
     */
    public static boolean getPushNotificationEnabled(final Context pContext) {
        return Boolean.valueOf(
                getPreferences(pContext).getString("push_notification_enabled", defaultTrue.toString())
        );
    }

    /**
     * Written synchronously with commit; the success flag is ignored.
     */
    public static void setRegistrationId(final Context pContext, final String pRegistrationId) {
        getPreferences(pContext)
                .edit()
                .putString("registration_id", pRegistrationId)
                .commit();
    }

    public static void setNotificationSound(final Context pContext, final String pValue) {
        getPreferences(pContext)
                .edit()
                .putString("notification_sound", pValue)
                .commit();
    }

    public static String getNotificationSound(final Context pContext) {
        // Falls back to "sirene_sound" when no sound has been chosen.
        return getPreferences(pContext).getString("notification_sound", "sirene_sound");
    }

    public static void setNotificationSoundVolume(final Context pContext, final String pNotificationSound) {
        getPreferences(pContext)
                .edit()
                .putString("notification_sound_volume", pNotificationSound)
                .apply();
    }

    public static String getNotificationSoundVolume(final Context pContext) {
        // Falls back to "ringtone_volume" when no volume mode has been stored.
        return getPreferences(pContext).getString("notification_sound_volume", "ringtone_volume");
    }

    /**
     * The path is stored as given, without any check that a file exists there.
     */
    public static void setCustomSoundPath(final Context pContext, final String pSoundPath) {
        getPreferences(pContext)
                .edit()
                .putString("custom_sound_path", pSoundPath)
                .apply();
    }

    public static String getCustomSoundPath(final Context pContext) {
        // Returns an empty string when no custom sound path has been stored.
        return getPreferences(pContext).getString("custom_sound_path", "");
    }

    public static void setCustomSoundName(final Context pContext, final String pSoundName) {
        getPreferences(pContext)
                .edit()
                .putString("custom_sound_name", pSoundName)
                .commit();
    }

    public static String getCustomSoundName(final Context pContext) {
        // Returns an empty string when no custom sound name has been stored.
        return getPreferences(pContext).getString("custom_sound_name", "");
    }

    public static void setOperationVoiceResponse(final Context pContext, final boolean pOperationVoiceResponse) {
        getPreferences(pContext)
                .edit()
                .putBoolean("operation_voice_response", pOperationVoiceResponse)
                .apply();
    }

    public static boolean getOperationVoiceResponse(final Context pContext) {
        // Voice response is on unless it has been switched off explicitly.
        return getPreferences(pContext).getBoolean("operation_voice_response", true);
    }

    public static void setOperationVoiceResponseRepetitionCount(final Context pContext, final int pOperationVoiceResponseRepetitionCount) {
        getPreferences(pContext)
                .edit()
                .putInt("operation_voice_response_repetition_count", pOperationVoiceResponseRepetitionCount)
                .apply();
    }

    public static int getOperationVoiceResponseRepetitionCount(final Context pContext) {
        // Defaults to 2 repetitions when the count has never been set.
        return getPreferences(pContext).getInt("operation_voice_response_repetition_count", 2);
    }

    /**
     * A null Integer throws NullPointerException when putInt unboxes it.
     */
    public static void setCustomVolumeValue(final Context pContext, final Integer pCustomVolumeValue) {
        getPreferences(pContext)
                .edit()
                .putInt("custom_volume_value", pCustomVolumeValue)
                .apply();
    }

    public static Integer getCustomVolumeValue(final Context pContext) {
        // Defaults to 0 when unset. The int is boxed on return, so the result is never null.
        return getPreferences(pContext).getInt("custom_volume_value", 0);
    }

    public static void setNotificationFeedSoundPath(final Context pContext, final String pNotificationFeedSoundPath) {
        getPreferences(pContext)
                .edit()
                .putString("notification_feed_sound_path", pNotificationFeedSoundPath)
                .apply();
    }

    public static String getNotificationFeedSoundPath(final Context pContext) {
        // Falls back to "default" when no feed sound path has been stored.
        return getPreferences(pContext).getString("notification_feed_sound_path", "default");
    }

    public static void setNotificationFeedSoundVolume(final Context pContext, final String pNotificationFeedSoundVolume) {
        getPreferences(pContext)
                .edit()
                .putString("notification_feed_sound_volume", pNotificationFeedSoundVolume)
                .apply();
    }

    public static String getNotificationFeedSoundVolume(final Context pContext) {
        // Uses the same "ringtone_volume" fallback as the notification sound volume, but under its
        // own key.
        return getPreferences(pContext).getString("notification_feed_sound_volume", "ringtone_volume");
    }

    public static void setNotificationFeedSoundVolumeValue(final Context pContext, final Integer pNotificationFeedSoundVolumeValue) {
        getPreferences(pContext)
                .edit()
                .putInt("notification_feed_sound_volume_value", pNotificationFeedSoundVolumeValue)
                .apply();
    }

    public static Integer getNotificationFeedSoundVolumeValue(final Context pContext) {
        // Defaults to 0 when unset. Like getCustomVolumeValue, it boxes a primitive, so it never
        // returns null.
        return getPreferences(pContext).getInt("notification_feed_sound_volume_value", 0);
    }

    public static void setPushNotificationBringAppToFront(final Context pContext, final boolean pPushNotificationBringAppToFront) {
        // Committed synchronously, so the choice is on disk before the call returns.
        getPreferences(pContext)
                .edit()
                .putBoolean("push_notification_bring_app_to_front", pPushNotificationBringAppToFront)
                .commit();
    }

    public static boolean getPushNotificationBringAppToFront(final Context pContext) {
        // Defaults to true when the flag has never been written.
        return getPreferences(pContext).getBoolean("push_notification_bring_app_to_front", true);
    }

    public static void setLocationUserType(final Context pContext, final String pLocationUserType) {
        getPreferences(pContext)
                .edit()
                .putString("location_user_type", pLocationUserType)
                .apply();
    }

    public static String getLocationUserType(final Context pContext) {
        // Stored as a DetailLevel constant name, with NORMAL's name returned when the key is
        // absent. The text is returned unparsed, so callers convert it themselves.
        return getPreferences(pContext).getString("location_user_type", DetailLevel.NORMAL.name());
    }

    public static int getLocationProviderMinUpdateTime(final Context pContext) {
        // The interval is stored as text and parsed with Integer.valueOf. An absent key gives
        // 10000, and non-numeric text throws NumberFormatException, which is not caught.
        return Integer.valueOf(
                getPreferences(pContext).getString("location_provider_min_update_time", "10000")
        );
    }

    public static int getLocationProviderFastestUpdateTime(final Context pContext) {
        // Same text-to-int parsing, with 2000 when the key is absent.
        return Integer.valueOf(
                getPreferences(pContext).getString("location_provider_fastest_update_time", "2000")
        );
    }

    public static int getLocationProviderMinUpdateTimeFallback(final Context pContext) {
        // Reads the same key as getLocationProviderMinUpdateTime, so a stored value is returned by
        // both methods. They differ only when the key is absent: this method gives 5000, the other
        // 10000.
        return Integer.valueOf(
                getPreferences(pContext).getString("location_provider_min_update_time", "5000")
        );
    }

    public static void setLocationTransmissionPermitted(final Context pContext, final boolean pLocationTransmissionPermitted) {
        getPreferences(pContext)
                .edit()
                .putBoolean("location_transmission_permitted", pLocationTransmissionPermitted)
                .apply();
    }

    public static boolean getLocationTransmissionPermitted(final Context pContext) {
        // Defaults to false, so transmission counts as not permitted until it is set.
        return getPreferences(pContext).getBoolean("location_transmission_permitted", false);
    }

    public static void setLocationTransmissionEnabled(final Context pContext, final boolean pLocationTransmissionEnabled) {
        // The write happens only when isLocationTransmissionReadOnly returns true, which is when
        // the ".readOnly" flag is false or absent. With that flag set to true, the call changes
        // nothing.
        if (isLocationTransmissionReadOnly(pContext)) {
            // Stored as the text "true" or "false" and committed synchronously.
            getPreferences(pContext)
                    .edit()
                    .putString("location_transmission_enabled", Boolean.toString(pLocationTransmissionEnabled))
                    .commit();
        }
    }

    public static boolean getLocationTransmissionEnabled(final Context pContext) {
        // Parses the text form. An absent key yields "false", and any unrecognised text also reads
        // as false.
        return Boolean.valueOf(getPreferences(pContext).getString("location_transmission_enabled", defaultFalse.toString()));
    }

    // Returns true unless the location transmission setting is locked as read-only
    public static boolean isLocationTransmissionReadOnly(final Context pContext) {
        // The lock is a boolean under its own key, "location_transmission_enabled.readOnly",
        // separate from the text value it guards, so the two keys never clash in type.
        return !getPreferences(pContext).getBoolean("location_transmission_enabled.readOnly", false);
    }

    public static void setUpdateGuide(final Context pContext, final boolean pShowUpdateGuide) {
        // Builds the editor in separate steps instead of a chained call; the result is the same
        // apply-based write as the other setters.
        final SharedPreferences preferences = getPreferences(pContext);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("show_update_guide", pShowUpdateGuide);
        editor.apply();
    }

    public static boolean getShowUpdateGuide(final Context pContext) {
        // Defaults to true, so the update guide counts as due until it is marked otherwise.
        return getPreferences(pContext).getBoolean("show_update_guide", true);
    }

    public static void setAccountId(final Context pContext, final String pAccountId) {
        // Committed synchronously, so the id is on disk before any code that depends on it runs.
        getPreferences(pContext)
                .edit()
                .putString("account_id", pAccountId)
                .commit();
    }

    public static String getAccountId(final Context pContext) {
        // Returns null, not an empty string, when no account id is stored.
        return getPreferences(pContext).getString("account_id", null);
    }

    public static void setTempAccountId(final Context pContext, final String pTempAccountId) {
        getPreferences(pContext)
                .edit()
                .putString("temp_account_id", pTempAccountId)
                .apply();
    }

    public static String getTempAccountId(final Context pContext) {
        // Also defaults to null, the same as getAccountId.
        return getPreferences(pContext).getString("temp_account_id", null);
    }

    public static void setAccountType(final Context pContext, final String pAccountType) {
        getPreferences(pContext)
                .edit()
                .putString("account_type", pAccountType)
                .apply();
    }

    public static String getAccountType(final Context pContext) {
        // Returns an empty string when no account type has been stored.
        return getPreferences(pContext).getString("account_type", "");
    }

    public static String getAccountAuth(final Context pContext) {
        // Reads "account_auth", which is a separate key from the "accountAuth" used by the legacy
        // accessors.
        return getPreferences(pContext).getString("account_auth", "");
    }

    public static void setOnboardingFinished(final Context pContext, final Boolean pValue) {
        getPreferences(pContext)
                .edit()
                .putBoolean("onboarding_finished", pValue)
                .apply();
    }

    public static Boolean getOnboardingFinished(final Context pContext) {
        // The primitive read is boxed, so the Boolean result is never null.
        return getPreferences(pContext).getBoolean("onboarding_finished", false);
    }

    public static String getProfileImage(final Context pContext) {
        // Both profile image getters return an empty string when the key is absent.
        return getPreferences(pContext).getString("profile_image", "");
    }

    public static String getProfileImageProvider(final Context pContext) {
        return getPreferences(pContext).getString("profile_image_provider", "");
    }

    public static void setProfileImage(final Context pContext, final String pProfileImage) {
        getPreferences(pContext)
                .edit()
                .putString("profile_image", pProfileImage)
                .apply();
    }

    public static void setProfileImageProvider(final Context pContext, final String pProfileImageProvider) {
        getPreferences(pContext)
                .edit()
                .putString("profile_image_provider", pProfileImageProvider)
                .apply();
    }

    public static void setDisplayName(final Context pContext, final String pDisplayName) {
        getPreferences(pContext)
                .edit()
                .putString("display_name", pDisplayName)
                .apply();
    }

    public static String getDisplayName(final Context pContext) {
        return getPreferences(pContext).getString("display_name", "");
    }

    public static void setClusterGuid(final Context pContext, final String pClusterGuid) {
        getPreferences(pContext)
                .edit()
                .putString("cluster_guid", pClusterGuid)
                .apply();
    }

    public static String getClusterGuid(final Context pContext) {
        // Returns an empty string when no cluster guid has been stored.
        return getPreferences(pContext).getString("cluster_guid", "");
    }

    public static void setOrgName(final Context pContext, final String pOrgName) {
        getPreferences(pContext)
                .edit()
                .putString("org_name", pOrgName)
                .apply();
    }

    public static String getOrgName(final Context pContext) {
        return getPreferences(pContext).getString("org_name", "");
    }

    public static void setLastName(final Context pContext, final String pLastName) {
        getPreferences(pContext)
                .edit()
                .putString("last_name", pLastName)
                .apply();
    }

    public static String getLastName(final Context pContext) {
        return getPreferences(pContext).getString("last_name", "");
    }

    public static void setForename(final Context pContext, final String pForename) {
        getPreferences(pContext)
                .edit()
                .putString("forename", pForename)
                .apply();
    }

    public static String getForename(final Context pContext) {
        return getPreferences(pContext).getString("forename", "");
    }

    public static void setEmail(final Context pContext, final String pEmail) {
        getPreferences(pContext)
                .edit()
                .putString("email", pEmail)
                .apply();
    }

    public static String getEmail(final Context pContext) {
        return getPreferences(pContext).getString("email", "");
    }

    /**
     * Stored as a long, so it must be read back with getLong; getDemoUserId does this.
     */
    public static void setDemoUserId(final Context pContext, final long pDemoUserId) {
        getPreferences(pContext)
                .edit()
                .putLong("demo_user_id", pDemoUserId)
                .apply();
    }

    public static long getDemoUserId(final Context pContext) {
        // -1 means no demo user id has been stored.
        return getPreferences(pContext).getLong("demo_user_id", -1L);
    }

    public static void setDeveloperModeEnabled(final Context pContext, final Boolean pEnableDeveloperMode) {
        getPreferences(pContext)
                .edit()
                .putBoolean("developer_mode_enabled", pEnableDeveloperMode)
                .apply();
    }

    public static Boolean getDeveloperModeEnabled(final Context pContext) {
        // Developer mode is off unless it has been set.
        return getPreferences(pContext).getBoolean("developer_mode_enabled", false);
    }

    public static void setMigratedAccount(final Context pContext, final Boolean pMigratedAccount) {
        getPreferences(pContext)
                .edit()
                .putBoolean("migrated_account", pMigratedAccount)
                .apply();
    }

    public static Boolean getMigratedAccount(final Context pContext) {
        // Defaults to false when the account has never been flagged.
        return getPreferences(pContext).getBoolean("migrated_account", false);
    }

    public static void setSettingsSyncFailed(final Context pContext, final Boolean pSettingsSyncFailed) {
        getPreferences(pContext)
                .edit()
                .putBoolean("settings_sync_failed", pSettingsSyncFailed)
                .apply();
    }

    public static Boolean getSettingsSyncFailed(final Context pContext) {
        // Defaults to false, meaning no failed settings sync has been recorded.
        return getPreferences(pContext).getBoolean("settings_sync_failed", false);
    }

    public static UpdateMode getSyncMethod(final Context pContext) {
        // An absent key yields PUSH's name, which parses straight back to PUSH.
        final String updateMode = getPreferences(pContext).getString("sync_method", defaultSyncMethod.name());
        UpdateMode result;

        // UpdateMode.valueOf requires an exact, case-sensitive constant name. Any other text
        // throws, and the catch below returns the default instead of failing.
        try {
            result = UpdateMode.valueOf(updateMode);
        } catch (Exception ex) {
            result = defaultSyncMethod;
        }

        return result;
    }

    public static SyncType getSyncMethodOnFirstGeoContext(final Context pContext) {
        // The absent-key default is written as the constant's toString text. If that text does not
        // match a constant name, the parse fails and the same default constant is returned anyway.
        final String syncMethodOnGeoContext = getPreferences(pContext).getString("sync_method_on_first_geo_context", defaultFirstGeoContextSyncTrigger.toString());
        SyncType result;

        try {
            result = SyncType.valueOf(syncMethodOnGeoContext);
        } catch (Exception ex) {
            result = defaultFirstGeoContextSyncTrigger;
        }

        return result;
    }

    public static SyncType getSyncMethodOnFirstLocation(final Context pContext) {
        // Falls back to defaultFirstLocationSyncTrigger, which aliases the geo-context default, so
        // both first-sync triggers share one default constant.
        final String syncMethodOnFirstLocation = getPreferences(pContext).getString("sync_method_on_first_location", defaultFirstLocationSyncTrigger.toString());
        SyncType result;

        try {
            result = SyncType.valueOf(syncMethodOnFirstLocation);
        } catch (Exception ex) {
            result = defaultFirstLocationSyncTrigger;
        }

        return result;
    }

    public static final SyncType getSyncPollingMethod(final Context pContext) {
        // Same pattern, but with the default given by name(): a stored name is parsed, and an
        // absent or unknown value falls back to the aliased default.
        final String syncPollingMethod = getPreferences(pContext).getString("sync_polling_method", defaultPollingSyncTrigger.name());
        SyncType result;

        try {
            result = SyncType.valueOf(syncPollingMethod);
        } catch (Exception ex) {
            result = defaultPollingSyncTrigger;
        }

        return result;
    }

    public static boolean getSyncSendObjectInventoryOnFullObjectSync(final Context pContext) {
        // Stored as text. The absent-key default is "false", so the inventory is not sent on a
        // full object sync unless the stored text is "true".
        return Boolean.valueOf(
                getPreferences(pContext).getString("sync_send_object_inventory_on_full_object_sync", defaultSendInventoryOnFullObjectSync.toString())
        );
    }

    public static boolean getSyncSendObjectInventoryOnGeographicContextObjectSync(final Context pContext) {
        // The absent-key default here is "true", the opposite of the full-sync flag.
        return Boolean.valueOf(
                getPreferences(pContext).getString("sync_send_object_inventory_on_geographic_context_object_sync", defaultSendInventoryOnGeographicContextSync.toString())
        );
    }

    public static long getLastFullSyncTimestamp(final Context pContext) {
        // -1 means no full sync timestamp has been recorded.
        return getPreferences(pContext).getLong("sync_last_full_sync_timestamp", -1);
    }

    public static void setLastFullSyncTimestamp(final Context pContext, final long pValue) {
        // Committed synchronously, so the timestamp is on disk before the call returns.
        getPreferences(pContext)
                .edit()
                .putLong("sync_last_full_sync_timestamp", pValue)
                .commit();
    }

    public static long getSyncPollingIntervalMsec(final Context pContext) {
        // Parsed with Long.parseLong from text. The absent-key default is 3000, and non-numeric
        // text throws NumberFormatException.
        return Long.parseLong(
                getPreferences(pContext).getString("sync_polling_interval_msec", "3000")
        );
    }

    public static int getActivityInBackgroundDelay(final Context pContext) {
        // Parsed from text with 10000 when the key is absent. Like the other text-stored numbers,
        // it throws on non-numeric content.
        return Integer.valueOf(
                getPreferences(pContext).getString("activity_in_background_delay", "10000")
        );
    }

    public static void setNavigationAlwaysPreference(final Context pContext, final Boolean pNavigationAlwaysPreference) {
        getPreferences(pContext)
                .edit()
                .putBoolean("navigation_always_preference", pNavigationAlwaysPreference)
                .apply();
    }

    public static Boolean getNavigationAlwaysPreference(final Context pContext) {
        // Defaults to false when never set.
        return getPreferences(pContext).getBoolean("navigation_always_preference", false);
    }

    public static void setStartNavigationImmediately(final Context pContext, final Boolean pStartNavigationImmediately) {
        // Committed synchronously, unlike the neighbouring navigation setters, which use apply.
        getPreferences(pContext)
                .edit()
                .putBoolean("start_navigation_immediately", pStartNavigationImmediately)
                .commit();
    }

    public static boolean getStartNavigationImmediately(final Context pContext) {
        return getPreferences(pContext).getBoolean("start_navigation_immediately", false);
    }

    public static void setNavigationPreference(final Context pContext, final String pNavigationPreference) {
        getPreferences(pContext)
                .edit()
                .putString("navigation_preference", pNavigationPreference)
                .apply();
    }

    public static String getNavigationPreference(final Context pContext) {
        // Defaults to the name of NavigationApp.NONE. The value is returned as text for the caller
        // to map back to a constant.
        return getPreferences(pContext).getString("navigation_preference", NavigationSettingsFragment.NavigationApp.NONE.name());
    }

    /**
     * Expected as "latitude,longitude", the format getNavigationStartLocation splits on its comma.
     */
    public static void setNavigationStartLocation(final Context pContext, final String pNavigationStartLocation) {
        getPreferences(pContext)
                .edit()
                .putString("navigation_start_location", pNavigationStartLocation)
                .apply();
    }

    /**
     * Parses the same way as getMaptripDestinationLocation: two comma-separated numbers give a
     * Location with those coordinates, and anything else gives a Location at 0,0.
     */
    public static Location getNavigationStartLocation(final Context pContext) {
        String location = getPreferences(pContext).getString("navigation_start_location", "");
        String[] locationParts = location.split(",");

        if (locationParts.length == 2) {
            Location startLocation = new Location("");
            startLocation.setLatitude(Double.parseDouble(locationParts[0]));
            startLocation.setLongitude(Double.parseDouble(locationParts[1]));
            return startLocation;
        }
        else {
            return new Location("");
        }
    }

    public static void setMapStyle(final Context pContext, final String pMapStyle) {
        getPreferences(pContext)
                .edit()
                .putString("map_style", pMapStyle)
                .apply();
    }

    public static String getMapStyle(final Context pContext) {
        // Falls back to "map_style_light" when no style has been chosen.
        return getPreferences(pContext).getString("map_style", "map_style_light");
    }

    public static void setOfflineMode(final Context pContext, final boolean pOfflineMode) {
        // Committed synchronously, so the mode is persisted before the call returns.
        getPreferences(pContext)
                .edit()
                .putBoolean("offline_mode", pOfflineMode)
                .commit();
    }

    public static boolean getOfflineMode(final Context pContext) {
        // defaultOfflineMode resolves to false through its alias chain, so offline mode is off
        // until it is set.
        return getPreferences(pContext).getBoolean("offline_mode", defaultOfflineMode);
    }

    public static void setShowUserResponses(final Context pContext, final boolean pShowUserResponses) {
        getPreferences(pContext)
                .edit()
                .putBoolean("show_user_responses", pShowUserResponses)
                .apply();
    }

    public static boolean getShowUserResponses(final Context pContext) {
        // Both user-response display flags default to false.
        return getPreferences(pContext).getBoolean("show_user_responses", false);
    }

    public static void setShowUserResponsesDetail(final Context pContext, final boolean pShowUserResponsesDetail) {
        getPreferences(pContext)
                .edit()
                .putBoolean("show_user_responses_detail", pShowUserResponsesDetail)
                .apply();
    }

    public static boolean getShowUserResponsesDetail(final Context pContext) {
        return getPreferences(pContext).getBoolean("show_user_responses_detail", false);
    }

    public static void setShowHiddenOperationObjects(final Context pContext, final boolean pShowHiddenOperationObjects) {
        // Committed synchronously; the matching getter falls back to the aliased default of false.
        getPreferences(pContext)
                .edit()
                .putBoolean("show_hidden_operation_objects", pShowHiddenOperationObjects)
                .commit();
    }

    public static boolean getShowHiddenOperationObjects(final Context pContext) {
        // Uses defaultShowHiddenOperationObjects, which resolves to false.
        return getPreferences(pContext).getBoolean("show_hidden_operation_objects", defaultShowHiddenOperationObjects);
    }

    public static void setTrackHiddenOperations(final Context pContext, final Boolean pTrackHiddenOperations) {
        getPreferences(pContext)
                .edit()
                .putBoolean("track_hidden_operations", pTrackHiddenOperations)
                .apply();
    }

    public static Boolean getTrackHiddenOperations(final Context pContext) {
        // Defaults to true, so hidden operations are tracked until this is switched off.
        return getPreferences(pContext).getBoolean("track_hidden_operations", true);
    }

    public static void setDemoOrg(final Context pContext, final boolean pIsDemoOrg) {
        getPreferences(pContext)
                .edit()
                .putBoolean("is_demo_org", pIsDemoOrg)
                .apply();
    }

    public static boolean getDemoOrg(final Context pContext) {
        // Defaults to false when the flag has never been written.
        return getPreferences(pContext).getBoolean("is_demo_org", false);
    }

    public static void setNoFirestation(final Context pContext, final boolean pNoFirestation) {
        getPreferences(pContext)
                .edit()
                .putBoolean("no_firestation", pNoFirestation)
                .apply();
    }

    public static boolean getNoFirestation(final Context pContext) {
        return getPreferences(pContext).getBoolean("no_firestation", false);
    }

    public static void setCanCreateOperations(final Context pContext, final boolean pCanCreateOperations) {
        getPreferences(pContext)
                .edit()
                .putBoolean("can_create_operations", pCanCreateOperations)
                .apply();
    }

    public static boolean getCanCreateOperations(final Context pContext) {
        // Creating operations is not allowed until this flag has been set to true.
        return getPreferences(pContext).getBoolean("can_create_operations", false);
    }

    public static void setTestSet(final Context pContext, final ArrayList<String> pTest) {
        // Copies the list into a HashSet before storing, so duplicates collapse and order is lost:
        // ["a","a","b"] is stored as {"a","b"}.
        final Set<String> testSet = new HashSet<String>(pTest);

        getPreferences(pContext)
                .edit()
                .putStringSet("test", testSet)
                .apply();
    }

    public static ArrayList<String> getTestSet(final Context pContext) {
        // An absent key yields null here, which is turned into an empty list below.
        final Set<String> testSet = getPreferences(pContext).getStringSet("test", null);

        if (testSet != null) {
            // Returns a new list copied from the stored set, so callers never hold the set
            // instance that the preferences return. The element order follows the set's iteration
            // order.
            return new ArrayList<String>(testSet);
        }
        return new ArrayList<String>();
    }

    public static void setShowedFeedFeature(final Context pContext, final boolean pShowedFeedFeature) {
        getPreferences(pContext)
                .edit()
                .putBoolean("showed_feed_feature", pShowedFeedFeature)
                .apply();
    }

    public static boolean getShowedFeedFeature(final Context pContext) {
        // The three "showed" flags all default to false, so each feature or notice counts as not
        // yet shown.
        return getPreferences(pContext).getBoolean("showed_feed_feature", false);
    }

    public static void setShowedFeedAnimation(final Context pContext, final boolean pShowedFeedAnimation) {
        getPreferences(pContext)
                .edit()
                .putBoolean("showed_feed_animation", pShowedFeedAnimation)
                .apply();
    }

    public static boolean getShowedFeedAnimation(final Context pContext) {
        return getPreferences(pContext).getBoolean("showed_feed_animation", false);
    }

    public static void setShowedMainAppChanges(final Context pContext, final boolean pShowedMainAppChanges) {
        getPreferences(pContext)
                .edit()
                .putBoolean("showed_main_app_changes", pShowedMainAppChanges)
                .apply();
    }

    public static boolean getShowedMainAppChanges(final Context pContext) {
        return getPreferences(pContext).getBoolean("showed_main_app_changes", false);
    }

    public static void setOpenInvitation(final Context pContext, final Boolean pOpenInvitation) {
        getPreferences(pContext)
                .edit()
                .putBoolean("has_open_invitation", pOpenInvitation)
                .apply();
    }

    public static Boolean getOpenInvitation(final Context pContext) {
        // A yes/no flag kept under a separate key from the invitation count that
        // getOpenInvitations reads.
        return getPreferences(pContext).getBoolean("has_open_invitation", false);
    }

    public static void setOpenInvitations(final Context pContext, final int pOpenInvitations) {
        getPreferences(pContext)
                .edit()
                .putInt("open_invitations", pOpenInvitations)
                .apply();
    }

    public static int getOpenInvitations(final Context pContext) {
        // Defaults to 0 open invitations.
        return getPreferences(pContext).getInt("open_invitations", 0);
    }

    public static void setMediaPath(final Context pContext, final String pMediaPath) {
        getPreferences(pContext)
                .edit()
                .putString("media_path", pMediaPath)
                .apply();
    }

    public static String getMediaPath(final Context pContext) {
        // Returns an empty string when no media path has been stored.
        return getPreferences(pContext)
                .getString("media_path", "");
    }

    public static void setMigrationEmail(final Context pContext, final String pMigrationEmail) {
        getPreferences(pContext)
                .edit()
                .putString("migration_email", pMigrationEmail)
                .apply();
    }

    public static String getMigrationEmail(final Context pContext) {
        return getPreferences(pContext)
                .getString("migration_email", "");
    }

    public static void setOrgFeedPermissions(final Context pContext, final String pOrgFeedPermissions) {
        getPreferences(pContext)
                .edit()
                .putString("org_feed_permissions", pOrgFeedPermissions)
                .apply();
    }

    public static String getOrgFeedPermissions(final Context pContext) {
        // Each permission string is stored and returned unparsed, with an empty string when
        // absent.
        return getPreferences(pContext).getString("org_feed_permissions", "");
    }

    public static void setOrgResponseDetailPermissions(final Context pContext, final String pOrgResponseDetailPermissions) {
        getPreferences(pContext)
                .edit()
                .putString("org_response_detail_permissions", pOrgResponseDetailPermissions)
                .apply();
    }

    public static String getOrgResponseDetailPermissions(final Context pContext) {
        return getPreferences(pContext).getString("org_response_detail_permissions", "");
    }

    public static void setOrgResponsePermissions(final Context pContext, final String pOrgResponsePermissions) {
        getPreferences(pContext)
                .edit()
                .putString("org_response_permissions", pOrgResponsePermissions)
                .apply();
    }

    public static String getOrgResponsePermissions(final Context pContext) {
        return getPreferences(pContext).getString("org_response_permissions", "");
    }

    public static void setResponsePermissionsChanged(final Context pContext, final Boolean pResponsePermissionsChanged) {
        getPreferences(pContext)
                .edit()
                .putBoolean("response_permissions_changed", pResponsePermissionsChanged)
                .apply();
    }

    public static Boolean getResponsePermissionsChanged(final Context pContext) {
        // The two permission-change flags default to false.
        return getPreferences(pContext).getBoolean("response_permissions_changed", false);
    }

    public static void setFeedPermissionsChanged(final Context pContext, final Boolean pFeedPermissionsChanged) {
        getPreferences(pContext)
                .edit()
                .putBoolean("feed_permissions_changed", pFeedPermissionsChanged)
                .apply();
    }

    public static Boolean getFeedPermissionsChanged(final Context pContext) {
        return getPreferences(pContext).getBoolean("feed_permissions_changed", false);
    }

    public static void setShareLocationPermitted(final Context pContext, final Boolean pShareLocationPermitted) {
        getPreferences(pContext)
                .edit()
                .putBoolean("share_location_permitted", pShareLocationPermitted)
                .apply();
    }

    public static Boolean getShareLocationPermitted(final Context pContext) {
        // Defaults to true, so location sharing counts as permitted until it is set to false.
        return getPreferences(pContext).getBoolean("share_location_permitted", true);
    }

    public static void setContactsGrouping(final Context pContext, final String pContactsGrouping) {
        getPreferences(pContext)
                .edit()
                .putString("contacts_grouping", pContactsGrouping)
                .apply();
    }

    public static String getContactsGrouping(final Context pContext) {
        // Defaults to the name of GroupMode.NOTHING. The text is returned for the caller to
        // convert.
        return getPreferences(pContext).getString("contacts_grouping", ContactListActivity.GroupMode.NOTHING.name());
    }

    public static void setContactsSortOrder(final Context pContext, final String pContactsSortOrder) {
        getPreferences(pContext)
                .edit()
                .putString("contacts_sort_order", pContactsSortOrder)
                .apply();
    }

    public static String getContactsSortOrder(final Context pContext) {
        // Defaults to the name of SortOption.ASCENDING.
        return getPreferences(pContext).getString("contacts_sort_order", ContactListActivity.SortOption.ASCENDING.name());
    }

    public static void setContactsSorting(final Context pContext, final String pContactsSorting) {
        getPreferences(pContext)
                .edit()
                .putString("contacts_sorting", pContactsSorting)
                .apply();
    }

    public static String getContactsSorting(final Context pContext) {
        // Defaults to the name of SortOption.FIRSTNAME. It shares the SortOption type with the
        // sort order but is kept under a separate key.
        return getPreferences(pContext).getString("contacts_sorting", ContactListActivity.SortOption.FIRSTNAME.name());
    }

    public static void setShowContactsPermission(final Context pContext, final boolean pShowContactsPermission) {
        getPreferences(pContext)
                .edit()
                .putBoolean("show_contacts_permission", pShowContactsPermission)
                .apply();
    }

    public static boolean getShowContactsPermission(final Context pContext) {
        // Both permission prompt flags default to false.
        return getPreferences(pContext).getBoolean("show_contacts_permission", false);
    }

    public static void setShowFeedPermission(final Context pContext, final boolean pShowFeedPermission) {
        getPreferences(pContext)
                .edit()
                .putBoolean("show_feed_permission", pShowFeedPermission)
                .apply();
    }

    public static boolean getShowFeedPermission(final Context pContext) {
        return getPreferences(pContext).getBoolean("show_feed_permission", false);
    }

    public static void setMapType(final Context context, final int pMapType) {
        // Committed synchronously. The getter returns GoogleMap.MAP_TYPE_NORMAL when nothing has
        // been stored.
        getPreferences(context)
                .edit()
                .putInt("map_type", pMapType)
                .commit();
    }

    public static int getMapType(final Context context) {
        return getPreferences(context)
                .getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
    }

    public static void setMapZoomLevel(final Context context, final float pZoomLevel) {
        // Committed synchronously, so the zoom is persisted together with any position written
        // right after.
        getPreferences(context)
                .edit()
                .putFloat("map_zoom_level", pZoomLevel)
                .commit();
    }

    public static void setMapPosition(final Context context, final LatLng pPosition) {
        // Both coordinates go into one editor and one commit, so they are written together.
        // Casting to float keeps roughly seven significant digits, so a latitude like 48.2081743
        // loses its last digits. A null position throws NullPointerException.
        getPreferences(context)
                .edit()
                .putFloat("map_position_latitude", (float)pPosition.latitude)
                .putFloat("map_position_longitude", (float)pPosition.longitude)
                .commit();
    }

    public static float getMapZoomLevel(final Context context) {
        // -1 signals that no zoom level has been stored.
        return getPreferences(context)
                .getFloat("map_zoom_level", -1);
    }

    public static LatLng getMapPosition(final Context context) {
        // Returns null unless both coordinates are present. Because -1 is the absence marker, a
        // stored coordinate of exactly -1 also yields null.
        float longitude = getPreferences(context)
                .getFloat("map_position_longitude", -1);

        float latitude = getPreferences(context)
                .getFloat("map_position_latitude", -1);

        if (longitude != -1 && latitude != -1) {
            return new LatLng(latitude, longitude);
        }
        else {
            return null;
        }
    }

    public static float getMapZoomLevelForObjects(final Context context) {
        // Stored as text and parsed with Float.parseFloat, giving 15 when absent.
        return Float.parseFloat(
                getPreferences(context).getString("map_zoom_level_for_objects", "15")
        );
    }

    /**
     * Matches the type name against ObjectType constant names, ignoring case, to pick a key and
     * default. "hydrant" selects map_zoom_level_for_hydrant with default 10, OPERATION_OBJECT uses
     * default 8, and any unmatched name falls back to map_zoom_level_for_map_object. A null type
     * throws NullPointerException at the first comparison.
     */
    public static Float getMapZoomLevelForObjectType(final Context context, String pType) {
        String typeKey;
        String defaultValue;

        if (pType.equalsIgnoreCase(ObjectType.OPERATION_OBJECT.name())) {
            typeKey = "map_zoom_level_for_operation_object";
            defaultValue = "8";
        }
        else if (pType.equalsIgnoreCase(ObjectType.HYDRANT.name())) {
            typeKey = "map_zoom_level_for_hydrant";
            defaultValue = "10";
        }
        else if (pType.equalsIgnoreCase(ObjectType.POI.name())) {
            typeKey = "map_zoom_level_for_poi";
            defaultValue = "10";
        }
        else if (pType.equalsIgnoreCase(ObjectType.PHOTO.name())) {
            typeKey = "map_zoom_level_for_photo";
            defaultValue = "10";
        }
        else if (pType.equalsIgnoreCase(ObjectType.VEHICLE.name())) {
            typeKey = "map_zoom_level_for_vehicle";
            defaultValue = "10";
        }
        else if (pType.equalsIgnoreCase(ObjectType.CLIENT.name())) {
            typeKey = "map_zoom_level_for_client";
            defaultValue = "10";
        }
        else if (pType.equalsIgnoreCase(ObjectType.ORGANISATION.name())) {
            typeKey = "map_zoom_level_for_organisation";
            defaultValue = "10";
        }
        else {
            typeKey = "map_zoom_level_for_map_object";
            defaultValue = "10";
        }

        // The stored or default text is parsed as a float and boxed. Non-numeric text throws
        // NumberFormatException.
        return Float.parseFloat(
                getPreferences(context).getString(typeKey, defaultValue)
        );
    }

    public static float getMapMinimalZoomLevelForObjects(final Context context) {
        // Parsed from text, with 7 when the key is absent.
        return Float.parseFloat(
                getPreferences(context).getString("map_minimal_zoom_level_for_objects", "7")
        );
    }

    public static int getMapMinClusterSize(final Context context) {
        // Parsed with Integer.parseInt, with 10 when the key is absent. Non-numeric text throws.
        return Integer.parseInt(
                getPreferences(context).getString("map_min_cluster_size", "10")
        );
    }

    public static void setMapObjectFilters(final Context context, final String pFilterSettings) {
        // The filter settings are stored as one opaque string, and getMapObjectFilters returns
        // them unchanged.
        getPreferences(context)
                .edit()
                .putString("map_object_filters", pFilterSettings)
                .apply();
    }

    public static void setFollowMapFlag(final Context context, final Boolean pFollowMap) {
        // A null Boolean throws NullPointerException when putBoolean unboxes it.
        getPreferences(context)
                .edit()
                .putBoolean("follow_map_flag", pFollowMap)
                .apply();
    }

    public static String getMapObjectFilters(final Context context) {
        // Returns an empty string when no filters have been stored.
        return getPreferences(context).getString("map_object_filters", "");
    }
}
