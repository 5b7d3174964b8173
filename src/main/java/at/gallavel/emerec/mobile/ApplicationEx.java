/*
 * Application class that watches the whole process lifecycle. onCreate registers it with
 * ProcessLifecycleOwner, and each time the app comes to the foreground it checks stored
 * preferences and may launch StartupService. Moving to the background does nothing.
 */
package at.gallavel.emerec.mobile;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.service.StartupService;

public final class ApplicationEx extends MultiDexApplication implements LifecycleObserver {

    @Override
    public void onCreate() {
        super.onCreate();

        LifecycleOwner owner = ProcessLifecycleOwner.get();
        // Because the observer is on the process-wide owner, ON_START fires when the app's first
        // activity starts, not once for every activity.
        owner.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        // start the service when an account exists but no auth is stored
        if (AppPreferences.getAccountAuthLegacy(this).isEmpty() && null != AppPreferences.getAccountId(this)) {
            StartupService.launch(this, false, false);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
    }

}
