// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service that is not rebuilt here).
package com.facebook;

import android.content.Context;

/** Holds the application context, as the SDK does once initialised. */
public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
