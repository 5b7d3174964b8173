/*
 * Resolves the endpoint URLs the app talks to, using values stored through AppPreferences and
 * falling back to built-in defaults. It also writes server-supplied endpoint configuration into
 * those same preferences. applyConfig writes the stored URLs that the getters later read, so its
 * overrides take effect only for getter calls made after it. The offline-mode flag is kept in
 * static fields shared by all callers and written to preferences when it changes.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import at.gallavel.emerec.mobile.model.Endpoints;
import at.gallavel.emerec.mobile.config.AdditionalConfig;

public class AppConfig {

    private static Context appContext;
    private static boolean cachedOfflineMode;
    private static boolean initialized;

    /**
     * Any stored non-null URL wins, even an empty one; only null falls back to the default.
     */
    public static String getAccountUrl(Context mContext)
    {
        if (AppPreferences.getAccountEndpointUrl(mContext) != null)
            return AppPreferences.getAccountEndpointUrl(mContext);

        return "https://cloud.example/api/account/v1/";
    }

    // The stored offline-mode flag is read once per context and cached.
    public static boolean isOfflineMode(Context mContext) {
        // Contexts are compared by reference, so passing a different Context object forces a fresh
        // read from preferences that replaces the cached flag.
        if (!initialized || appContext != mContext) {
            appContext = mContext;
            initialized = true;
            cachedOfflineMode = AppPreferences.getOfflineMode(appContext);
        }
        return cachedOfflineMode;
    }

    /**
     * One trailing slash is stripped before the path is appended, so a base ending in "/v3/" gives
     * "/v3/data/picture/" without a doubled slash.
     */
    public static String getPictureUrl(Context mContext) {
        String apiUrl = getApiUrl(mContext);
        if (apiUrl.endsWith("/"))
            apiUrl = apiUrl.substring(0, apiUrl.length() - 1);
        return apiUrl + "/data/picture/";
    }

    public static String getApiUrl(Context mContext) {
        if (AppPreferences.getBaseEndpointUrl(mContext) != null)
            return AppPreferences.getBaseEndpointUrl(mContext);

        return "https://cloud.example/api/mobile/v3/";
    }

    public static String getServerUrl(Context mContext) {
        if (AppPreferences.getSocketEndpointUrl(mContext) != null)
            return AppPreferences.getSocketEndpointUrl(mContext);

        return "https://cloud.example";
    }

    public static String getSocketPath(Context mContext) {
        if (AppPreferences.getSocketNamespace(mContext) != null)
            return AppPreferences.getSocketNamespace(mContext);

        return "/api/mobilesocket/v3/socket.io";
    }

    public static void applyConfig(Context mContext, Endpoints endpoints)
    {
        String config = endpoints.getAdditionalConfig();

        // A different cluster invalidates the locally stored data.
        if (endpoints.getClusterGUID() != null && !AppPreferences.getClusterGuid(mContext).isEmpty()) {
            if (!endpoints.getClusterGUID().equals(AppPreferences.getClusterGuid(mContext))) {
                AppUtils.INSTANCE.clearLocalData(mContext);
            }
        }
        AppPreferences.setClusterGuid(mContext, endpoints.getClusterGUID());

        // The cluster GUID is stored before this early return, so an endpoint answer without
        // additional config still records its cluster.
        if (config == null || config.isEmpty())
            return;

        JsonParser parser = new JsonParser();
        // The config string must be a JSON object; getAsJsonObject throws for any other JSON
        // shape.
        JsonObject object = parser.parse(config).getAsJsonObject();
        Gson gson = new Gson();
        AdditionalConfig customConfig = gson.fromJson(object, AdditionalConfig.class);

        // %VERSION% becomes v3 for the base URL and socket namespace and v1 for the account URL,
        // while the socket URL is stored as given. A null or empty field leaves the previously
        // stored value untouched.
        if (customConfig.getBaseUrl() != null && !customConfig.getBaseUrl().isEmpty())
            AppPreferences.setBaseEndpointUrl(mContext, customConfig.getBaseUrl().replace("%VERSION%", "v3"));

        if (customConfig.getAccountUrl() != null && !customConfig.getAccountUrl().isEmpty())
            AppPreferences.setAccountEndpointUrl(mContext, customConfig.getAccountUrl().replace("%VERSION%", "v1"));

        if (customConfig.getSocketUrl() != null && !customConfig.getSocketUrl().isEmpty())
            AppPreferences.setSocketEndpointUrl(mContext, customConfig.getSocketUrl());

        if (customConfig.getSocketNamespace() != null && !customConfig.getSocketNamespace().isEmpty())
            AppPreferences.setSocketNamespace(mContext, customConfig.getSocketNamespace().replace("%VERSION%", "v3"));
    }

    public static void setOfflineMode(Context context, boolean enabled) {
        // isOfflineMode refreshes the cache for this context first, and preferences are written
        // only when the flag actually changes.
        if (isOfflineMode(context) != enabled) {
            cachedOfflineMode = enabled;
            AppPreferences.setOfflineMode(context, enabled);
        }
    }
}
