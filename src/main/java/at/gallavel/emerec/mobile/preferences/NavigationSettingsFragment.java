/*
 * Builds the navigation settings page: it picks a preferred navigation app from radio buttons,
 * shows only the apps found installed, and manages three switches. Two of the switches need the
 * overlay permission. Their listeners save the choice and send it through StartupSync when the
 * permission is present, and otherwise open the system overlay settings; the returning result is
 * handled in onActivityResult, and onResume re-checks the permission on every return. The switch
 * setup in onResume runs after onViewCreated has labelled rows and filled app names, icons and
 * visibility. All view lookups go through findCachedView, whose id-to-view cache is emptied in
 * onDestroyView.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.model.NavigationAppData;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.AppUtils;
import at.gallavel.emerec.mobile.navigation.NavigationLauncher;
import at.gallavel.emerec.mobile.navigation.StartupSync;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.HashMap;

/**
 * Settings page for navigation apps selection.
 */
public final class NavigationSettingsFragment extends Fragment
{
    /**
     * Host activity, cast in onAttach; every preference read, write and sync call uses it as its
     * Context, so it must be set before the view is created.
     */
    private SettingsActivity activity;
    /**
     * Used for identifying results from the overlay permission settings screen.
     */
    private final int bringToFrontRequestCode = 8;
    /**
     * Request code for the start-navigation switch; it differs from bringToFrontRequestCode so
     * onActivityResult can tell the two permission requests apart.
     */
    private final int startNavigationRequestCode = 9;
    /**
     * Map from view id to the view found for it; created on the first lookup and emptied when the
     * view is destroyed.
     */
    private HashMap viewCache;

    /**
     * Sets up the switch that brings the app to the front on push notifications.
     * This feature needs the overlay permission.
     */
    private void setupBringToFrontSwitch()
    {
        ((Switch)findCachedView(ViewIds.bring_to_front_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Turning the switch off is always accepted, while turning it on is saved and
                // synced only when overlay drawing is allowed; otherwise the settings screen is
                // opened and onActivityResult decides the final state.
                if (hasOverlayPermission() || (!isChecked)) {
                    AppPreferences.setPushNotificationBringAppToFront(activity, isChecked);
                    StartupSync.instance.sendSetting(activity, "push_notification_bring_app_to_front", isChecked);
                }
                else {
                    requestOverlayPermission(bringToFrontRequestCode);
                }
            }
        });
        // The listener is attached before the state is set, so if setChecked changes the switch,
        // the listener fires and saves and syncs that value.
        Switch bring_to_front_switch = (Switch)findCachedView(ViewIds.bring_to_front_switch);
        // The switch shows on only if both the stored preference and the permission hold; for
        // example, stored true with the permission revoked shows off, and the listener stores
        // false.
        bring_to_front_switch.setChecked(AppPreferences.getPushNotificationBringAppToFront(activity) && hasOverlayPermission());
        // Writes the shown state back so the stored preference never claims the feature is on
        // without the permission.
        AppPreferences.setPushNotificationBringAppToFront(activity, ((Switch)findCachedView(ViewIds.bring_to_front_switch)).isChecked());
    }

    /**
     * Sets up the switch that starts navigation immediately.
     * This feature needs the overlay permission.
     */
    private void setupStartNavigationSwitch()
    {
        ((Switch)findCachedView(ViewIds.start_navigation_switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                // Same rule as the bring-to-front switch: off is always saved, on is saved only
                // with the overlay permission, otherwise permission is requested.
                if (hasOverlayPermission() || (!isChecked)) {
                    AppPreferences.setStartNavigationImmediately(activity, isChecked);
                    StartupSync.instance.sendSetting(activity, "start_navigation_immediately", isChecked);
                }
                else {
                    requestOverlayPermission(startNavigationRequestCode);
                }
            }
        });
        Switch start_navigation_switch = (Switch)findCachedView(ViewIds.start_navigation_switch);
        // Setting the state after attaching the listener means a change here, such as stored true
        // without permission, is saved and synced as false.
        start_navigation_switch.setChecked(AppPreferences.getStartNavigationImmediately(activity) && hasOverlayPermission());
        // Keeps the stored value equal to the switch as it is now shown.
        AppPreferences.setStartNavigationImmediately(activity, ((Switch)findCachedView(ViewIds.start_navigation_switch)).isChecked());
    }

    private boolean hasOverlayPermission()
    {
        // Below API 23 the overlay permission is granted at install time, so only newer versions
        // ask the system.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.canDrawOverlays(activity);
    }

    /**
     * Requests the overlay permission manually.
     * @param requestCode The request code to identify the corresponding action
     */
    private void requestOverlayPermission(int requestCode)
    {
        // Below API 23 there is no settings screen to open, and hasOverlayPermission already
        // reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        // Opens the screen only when the permission is missing; if it is already granted nothing
        // happens and no result arrives.
        if (!Settings.canDrawOverlays(activity)) {
            // The package URI points the system settings straight at this app's own overlay entry.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), (String)null);
            this.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri), requestCode);
        }
    }

    private void saveNavigationApp(NavigationSettingsFragment.NavigationApp navigationApp)
    {
        // Stores the enum constant's name, which onViewCreated later turns back into a constant
        // with valueOf.
        AppPreferences.setNavigationPreference(activity, navigationApp.name());
    }

    /**
     * Called when returning from the overlay permission settings screen.
     * @param requestCode    The request code used in startActivityForResult
     * @param resultCode     The result code after permissions were perhaps given
     * @param data           Extra data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The resultCode is not used; each branch reads the permission itself after the settings
        // screen closes.
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the user did in settings, the permission state now decides the preference, its
        // synced value and the switch.
        if (requestCode == this.bringToFrontRequestCode) {
            boolean permissionGranted = this.hasOverlayPermission();
            AppPreferences.setPushNotificationBringAppToFront(this.activity, permissionGranted);
            StartupSync.instance.sendSetting(this.activity, "push_notification_bring_app_to_front", permissionGranted);
            Switch bring_to_front_switch = (Switch)findCachedView(ViewIds.bring_to_front_switch);
            // The lookup returns null when the fragment has no view, so the switch is updated only
            // if it still exists.
            if (bring_to_front_switch != null)
                bring_to_front_switch.setChecked(permissionGranted);
            // A snackbar tells the user why the switch stayed off.
            if (!permissionGranted)
                this.activity.showSnackbar(this.getString(R.string.overlay_permission_snackbar_text), false);
        }
        else if (requestCode == this.startNavigationRequestCode) {
            // Mirrors the bring-to-front branch for the start-navigation switch and its own synced
            // key.
            final boolean permissionGranted = this.hasOverlayPermission();
            AppPreferences.setStartNavigationImmediately(this.activity, permissionGranted);
            StartupSync.instance.sendSetting(this.activity, "start_navigation_immediately", permissionGranted);
            View start_navigation_switch = findCachedView(ViewIds.start_navigation_switch);
            if (start_navigation_switch != null)
                ((Switch)start_navigation_switch).setChecked(permissionGranted);
            if (!permissionGranted)
                this.activity.showSnackbar(this.getString(R.string.overlay_permission_snackbar_text), false);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast requires that this fragment is only attached to a SettingsActivity; any other
        // host throws ClassCastException.
        this.activity = (SettingsActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_navigation_settings, container, false);
    }

    @Override
    public void onResume()
    {
        // Runs after onViewCreated and on every return to the page, including from the overlay
        // settings screen.
        super.onResume();
        ActionBar supportActionBar = this.activity.getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setTitle(this.getString(R.string.pref_navigation_title));
        // Re-running the setup here re-checks the permission, so a permission revoked while away
        // turns its switch off and stores false.
        this.setupBringToFrontSwitch();
        this.setupStartNavigationSwitch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // getView already returns the inflated layout at this point, so cached lookups work.
        LinearLayout navigation_app_layout = (LinearLayout)findCachedView(ViewIds.navigation_app_layout);
        NavigationLauncher navigationLauncher = NavigationLauncher.INSTANCE;
        // The app chooser row appears only when more than one navigation app is found; with a
        // single app there is nothing to choose and the row is hidden.
        navigation_app_layout.setVisibility((navigationLauncher.getNavigationApps(this.activity).size() > 1) ? View.VISIBLE : View.GONE);
        ((TextView)findCachedView(ViewIds.bring_to_front_title)).setText(R.string.pref_push_notification_bring_app_to_front);
        ((TextView)findCachedView(ViewIds.bring_to_front_summary)).setText(R.string.pref_push_notification_bring_app_to_front_description);
        ((TextView)findCachedView(ViewIds.start_navigation_title)).setText(R.string.pref_start_navi_immediately);
        ((TextView)findCachedView(ViewIds.start_navigation_summary)).setText(R.string.pref_navigation_description);
        ((RelativeLayout)findCachedView(ViewIds.bring_to_front)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // Tapping anywhere on the row flips the switch, which runs the switch's own
                // listener and its permission check.
                Switch bring_to_front_switch = (Switch)findCachedView(ViewIds.bring_to_front_switch);
                Switch it = (Switch)findCachedView(ViewIds.bring_to_front_switch);
                bring_to_front_switch.setChecked(!it.isChecked());
            }
        });
        ((RelativeLayout)findCachedView(ViewIds.start_navigation)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                Switch start_navigation_switch = (Switch)findCachedView(ViewIds.start_navigation_switch);
                Switch it = (Switch)findCachedView(ViewIds.start_navigation_switch);
                start_navigation_switch.setChecked(!it.isChecked());
            }
        });
        // The stored value must be the exact name of a NavigationApp constant; valueOf throws
        // IllegalArgumentException for any other string.
        String navigationPreference = AppPreferences.getNavigationPreference(activity);
        NavigationSettingsFragment.NavigationApp navigationApp = NavigationSettingsFragment.NavigationApp.valueOf(navigationPreference);
        // NONE has no case, so with NONE stored no radio button starts checked.
        switch (navigationApp)
        {
            case MAP_TRIP:
                MaterialRadioButton mapTripRadioBtn = (MaterialRadioButton)findCachedView(ViewIds.mapTripRadioBtn);
                mapTripRadioBtn.setChecked(true);
                break;
            case GOOGLE_MAPS:
                MaterialRadioButton googleMapsRadioBtn = (MaterialRadioButton)findCachedView(ViewIds.googleMapsRadioBtn);
                googleMapsRadioBtn.setChecked(true);
                break;
            case WAZE:
                MaterialRadioButton wazeRadioBtn = (MaterialRadioButton)findCachedView(ViewIds.wazeRadioBtn);
                wazeRadioBtn.setChecked(true);
                break;
            case HERE:
                MaterialRadioButton hereRadioBtn = (MaterialRadioButton)findCachedView(ViewIds.hereRadioBtn);
                hereRadioBtn.setChecked(true);
                break;
        }
        Switch navigationAlwaysSwitch = (Switch)findCachedView(ViewIds.navigationAlwaysSwitch);
        Boolean alwaysPreference = AppPreferences.getNavigationAlwaysPreference(activity);
        // The switch is filled before its listener is attached, so this initial state is not
        // written back.
        navigationAlwaysSwitch.setChecked(alwaysPreference);
        Switch navigationAlwaysSwitch_ = (Switch)findCachedView(ViewIds.navigationAlwaysSwitch);
        // This switch only saves locally; unlike the two overlay switches, it sends nothing
        // through StartupSync.
        navigationAlwaysSwitch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
            {
                AppPreferences.setNavigationAlwaysPreference(activity, isChecked);
            }
        });
        // Each lookup may return null when that app is not found; the labels and icons below fall
        // back for that case.
        NavigationAppData mapTripApp = navigationLauncher.getMapTripApp(this.activity);
        NavigationAppData googleMapsApp = navigationLauncher.getGoogleMapsApp(this.activity);
        NavigationAppData wazeApp = navigationLauncher.getWazeApp(this.activity);
        NavigationAppData hereApp = navigationLauncher.getHereApp(this.activity);
        MaterialRadioButton mapTripRadioBtn = (MaterialRadioButton)findCachedView(ViewIds.mapTripRadioBtn);
        // Uses the name reported for the installed app, and falls back to the string resource when
        // the app is missing or reports no name.
        String name = mapTripApp != null ? mapTripApp.getName() : null;
        if (name == null)
            name = this.getString(R.string.pref_navigation_map_trip);
        mapTripRadioBtn.setText(name);
        MaterialRadioButton googleMapsRadioBtn = (MaterialRadioButton)findCachedView(ViewIds.googleMapsRadioBtn);
        name = googleMapsApp != null ? googleMapsApp.getName() : null;
        if (name == null)
            name = this.getString(R.string.pref_navigation_google_maps);
        googleMapsRadioBtn.setText(name);
        MaterialRadioButton wazeRadioBtn = (MaterialRadioButton)findCachedView(ViewIds.wazeRadioBtn);
        name = wazeApp != null ? wazeApp.getName() : null;
        if (name == null)
            name = this.getString(R.string.pref_navigation_waze);
        wazeRadioBtn.setText(name);
        MaterialRadioButton hereRadioBtn = (MaterialRadioButton)findCachedView(ViewIds.hereRadioBtn);
        name = hereApp != null ? hereApp.getName() : null;
        if (name == null)
            name = this.getString(R.string.pref_navigation_here);
        hereRadioBtn.setText(name);
        AppUtils appUtils = AppUtils.INSTANCE;
        // Icons are squared to 32 dp converted to pixels for this display.
        int iconSize = (int)appUtils.dpToPx(32F, this.activity);
        Drawable mapTripDrawable = mapTripApp != null ? mapTripApp.getDrawable() : null;
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set first;
        // without them the icon would have zero size and not show.
        if (mapTripDrawable != null) {
            mapTripApp.getDrawable().setBounds(0, 0, iconSize, iconSize);
            ((MaterialRadioButton)findCachedView(ViewIds.mapTripRadioBtn)).setCompoundDrawables(mapTripApp.getDrawable(), (Drawable)null, (Drawable)null, (Drawable)null);
        }
        Drawable googleMapsDrawable = googleMapsApp != null ? googleMapsApp.getDrawable() : null;
        if (googleMapsDrawable != null) {
            googleMapsApp.getDrawable().setBounds(0, 0, iconSize, iconSize);
            ((MaterialRadioButton)findCachedView(ViewIds.googleMapsRadioBtn)).setCompoundDrawables(googleMapsApp.getDrawable(), (Drawable)null, (Drawable)null, (Drawable)null);
        }
        Drawable wazeDrawable = wazeApp != null ? wazeApp.getDrawable() : null;
        if (wazeDrawable != null) {
            wazeApp.getDrawable().setBounds(0, 0, iconSize, iconSize);
            ((MaterialRadioButton)findCachedView(ViewIds.wazeRadioBtn)).setCompoundDrawables(wazeApp.getDrawable(), (Drawable)null, (Drawable)null, (Drawable)null);
        }
        Drawable hereDrawable = hereApp != null ? hereApp.getDrawable() : null;
        if (hereDrawable != null) {
            hereApp.getDrawable().setBounds(0, 0, iconSize, iconSize);
            ((MaterialRadioButton)findCachedView(ViewIds.hereRadioBtn)).setCompoundDrawables(hereApp.getDrawable(), (Drawable)null, (Drawable)null, (Drawable)null);
        }
        MaterialRadioButton mapTripRadioBtn_ = (MaterialRadioButton)findCachedView(ViewIds.mapTripRadioBtn);
        // Each button is shown only when its app is found, so the group lists only choices that
        // can be launched.
        mapTripRadioBtn_.setVisibility(navigationLauncher.isMapTripInstalled(this.activity) ? View.VISIBLE : View.GONE);
        MaterialRadioButton googleMapsRadioBtn_ = (MaterialRadioButton)findCachedView(ViewIds.googleMapsRadioBtn);
        String packageName = "com.google.android.apps.maps";
        PackageManager packageManager = this.activity.getPackageManager();
        // The second to fourth buttons are checked by package name through the package manager
        // rather than by the launcher's own app lookups.
        googleMapsRadioBtn_.setVisibility(navigationLauncher.isPackageInstalled(packageName, packageManager) ? View.VISIBLE : View.GONE);
        MaterialRadioButton wazeRadioBtn_ = (MaterialRadioButton)findCachedView(ViewIds.wazeRadioBtn);
        String packageName_ = "com.waze";
        PackageManager packageManager_ = this.activity.getPackageManager();
        wazeRadioBtn_.setVisibility(navigationLauncher.isPackageInstalled(packageName_, packageManager_) ? View.VISIBLE : View.GONE);
        MaterialRadioButton hereRadioBtn_ = (MaterialRadioButton)findCachedView(ViewIds.hereRadioBtn);
        String packageName__ = "com.here.app.maps";
        PackageManager packageManager__ = this.activity.getPackageManager();
        hereRadioBtn_.setVisibility(navigationLauncher.isPackageInstalled(packageName__, packageManager__) ? View.VISIBLE : View.GONE);
        ((RadioGroup)findCachedView(ViewIds.navigationRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(RadioGroup radioGroup, int checkedId)
            {
                // This listener is attached after the stored choice was checked, so restoring the
                // selection does not save it again; ids outside the four buttons are ignored.
                switch (checkedId)
                {
                    case R.id.mapTripRadioBtn:
                        saveNavigationApp(NavigationSettingsFragment.NavigationApp.MAP_TRIP);
                        break;
                    case R.id.googleMapsRadioBtn:
                        saveNavigationApp(NavigationSettingsFragment.NavigationApp.GOOGLE_MAPS);
                        break;
                    case R.id.wazeRadioBtn:
                        saveNavigationApp(NavigationSettingsFragment.NavigationApp.WAZE);
                        break;
                    case R.id.hereRadioBtn:
                        saveNavigationApp(NavigationSettingsFragment.NavigationApp.HERE);
                        break;
                }
            }
        });
    }

    /**
     * Called from onDestroyView so cached views from an old view hierarchy are never returned for
     * a new one.
     */
    public void clearViewCache()
    {
        HashMap cache = this.viewCache;
        if (cache != null)
            cache.clear();
    }

    /**
     * Returns the view for an id, searching the fragment's view only on the first request and
     * reusing the result afterwards.
     */
    public View findCachedView(int id)
    {
        // The map is created lazily, so it also works after clearViewCache or before any lookup.
        if (this.viewCache == null)
            this.viewCache = new HashMap();
        View view = (View)this.viewCache.get(id);
        // A stored null also counts as a miss here, so an id not found earlier is searched again
        // next time.
        if (view == null) {
            View rootView = this.getView();
            // Without a fragment view, for example after onDestroyView, null is returned and
            // nothing is cached.
            if (rootView == null)
                return null;
            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clears the cache after the view is gone so later lookups rebuild it from the next view.
        this.clearViewCache();
    }

    /**
     * Constant names are stored as the navigation preference, so renaming one makes previously
     * saved values fail in valueOf.
     */
    public enum NavigationApp
    {
        NONE, MAP_TRIP, GOOGLE_MAPS, WAZE, HERE;
    }
}
