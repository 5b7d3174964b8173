/*
 * Chooses and launches an external navigation app for a target coordinate, either right away or
 * after the user picks one in a bottom sheet. The getXxxApp probes and getNavigationApps build the
 * candidate list that showNavigationChooser renders; a pick or a confirming tap leads to navigate,
 * which builds an intent through buildMapObjectIntent or buildNavigationIntent and starts it only
 * if an activity resolves it. The only shared state is in AppPreferences: the selected app name,
 * the "always" flag and the close option, all read inside buildNavigationIntent. When the maptrip
 * branch runs with the close option on, scheduleAlarm saves the start location and arms
 * MapTripReceiver.
 */
package at.gallavel.emerec.mobile.navigation

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.net.toUri

import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.alarms.MapTripReceiver
import at.gallavel.emerec.mobile.model.NavigationAppData
import at.gallavel.emerec.mobile.model2.OperationItem
import at.gallavel.emerec.mobile.preferences.NavigationSettingsFragment

import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.Locale

/**
 * Holds no fields of its own; every choice that must outlive a call is passed to AppPreferences.
 */
object NavigationLauncher {
    /**
     * Stores the last known location (if the permission is granted) and schedules the
     * MapTrip receiver to fire in 30 minutes.
     */
    private fun scheduleAlarm(context: Context) {
        // Without fine-location permission the location step is skipped, but the alarm below is
        // still scheduled. The lookup is asynchronous, so the start location may be saved after
        // the alarm is already set, and a null last location leaves the stored value unchanged.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            fusedLocationClient.lastLocation.addOnSuccessListener { location : Location? ->
                if (location != null) {
                    // Latitude first, with a comma and no space, e.g. 48.2 and 16.37 give
                    // "48.2,16.37".
                    val currentLocation = "${location.latitude},${location.longitude}"
                    AppPreferences.setNavigationStartLocation(context, currentLocation)
                }
            }
        }
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        val intent = Intent(context, MapTripReceiver::class.java)
        // Fixed request code 1 with FLAG_CANCEL_CURRENT means a repeated call replaces the earlier
        // pending alarm instead of adding a second one.
        val pi = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        // 1000 * 60 * 30 = 1,800,000 ms, i.e. 30 minutes.
        val duration = 1000L * 60 * 30
        // Uses the elapsedRealtime clock to match the ELAPSED_REALTIME alarm type, so changing the
        // wall clock does not move the trigger; this type does not wake a sleeping device, so the
        // alarm fires when the device next wakes.
        val time = SystemClock.elapsedRealtime() + duration
        if (alarm != null) {
            // setExactAndAllowWhileIdle exists from API 23 and also fires while the device is in
            // idle mode; older versions use plain setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarm.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME,
                    time, pi
                )
            } else {
                alarm.setExact(AlarmManager.ELAPSED_REALTIME, time, pi)
            }
        }
    }

    /**
     * Returns null when the package is not found, so callers can add only apps that are actually
     * present.
     */
    private fun createNavigationApp(
        context: Context,
        packageName: String,
        type: NavigationSettingsFragment.NavigationApp
    ): NavigationAppData? {
        try {
            val icon = context.packageManager.getApplicationIcon(packageName)
            val ai = context.packageManager.getApplicationInfo(packageName, 0)
            val name = context.packageManager.getApplicationLabel(ai).toString()
            return NavigationAppData(name, icon, type)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Starts from an action-based intent and may replace it twice in the version checks; the final
     * when then keeps it or swaps in an app-specific VIEW intent based on the stored preference.
     */
    private fun buildNavigationIntent(
        context: Context,
        lat: Double,
        lon: Double
    ): Intent {
        var navIntent = Intent()
        navIntent.action = "de.velravik.maptrip.navi.action.NAVIGATE"
        navIntent.addCategory(Intent.CATEGORY_DEFAULT)
        // The extras carry longitude as xcoord and latitude as ycoord, both as strings.
        navIntent.putExtra("xcoord", lon.toString())
        navIntent.putExtra("ycoord", lat.toString())
        navIntent.putExtra("projection", "WGS84")

        val pm = context.packageManager
        try {
            val info = pm.getPackageInfo("de.velravik.maptrip.navi", 0)
            val msg = "maptrip.versioncode=" + info.versionCode
            if (info.versionCode > 83828) {
                navIntent =
                    Intent(Intent.ACTION_VIEW, "maptrip://navigate?latitude=$lat&longitude=$lon".toUri())
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // check emerec navigation
        try {
            // The second package is checked the same way and yields the same URI, so either one
            // being new enough is sufficient.
            val info = pm.getPackageInfo("de.gallavel.emerec.navigation", 0)
            val msg = "emerecnavi.versioncode=" + info.versionCode
            if (info.versionCode > 83828) {
                navIntent =
                    Intent(Intent.ACTION_VIEW, "maptrip://navigate?latitude=$lat&longitude=$lon".toUri())
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // if maptrip app does not exist choose from the other apps (Google Maps, Waze, ...)
        val packageManager = pm.queryIntentActivities(
            navIntent, 0
        )
        // True when at least one activity resolves navIntent as it stands after both version
        // checks.
        val isIntentSafe = packageManager.size > 0

        val appName = AppPreferences.getNavigationPreference(context)
        // The stored name must equal one of the NavigationApp constant names for valueOf.
        val selectedNavigation = NavigationSettingsFragment.NavigationApp.valueOf(appName)

        // Branches are tried in order. For example, with WAZE stored but com.waze not installed,
        // the Waze branch fails and the else branch builds the com.google.android.apps.maps
        // intent; MAP_TRIP or NONE with nothing resolving also falls through to it.
        when {
            (selectedNavigation == NavigationSettingsFragment.NavigationApp.MAP_TRIP || selectedNavigation == NavigationSettingsFragment.NavigationApp.NONE) && isIntentSafe -> {
                // Only this branch arms the close alarm and stores the destination as "lat,lon".
                val closeMaptripEnabled = AppPreferences.getCloseMaptrip(context)
                if (closeMaptripEnabled) {
                    scheduleAlarm(context)
                    val maptripDestination = "$lat,$lon"
                    AppPreferences.setMaptripDestination(context, maptripDestination)
                }
            }
            selectedNavigation == NavigationSettingsFragment.NavigationApp.WAZE && isPackageInstalled("com.waze", context.packageManager) -> {
                // ll carries latitude then longitude, and navigate=yes asks the app to begin
                // routing.
                val uri = "waze://?ll=$lat,$lon&navigate=yes"
                navIntent = Intent(Intent.ACTION_VIEW, uri.toUri())
                navIntent.setPackage("com.waze")
            }
            selectedNavigation == NavigationSettingsFragment.NavigationApp.HERE && isPackageInstalled("com.here.app.maps", context.packageManager) -> {
                // mylocation serves as the route origin and the given coordinates as the
                // destination.
                val uri = "here.directions://v1.0/mylocation/$lat,$lon?m=w".toUri()
                navIntent = Intent(Intent.ACTION_VIEW, uri)
                navIntent.setPackage("com.here.app.maps")
            }
            else -> {
                // Fallback third-party navigation app (default: google maps)
                val navigationUri = String.format(
                    Locale.US,
                    "google.navigation:q=%f,%f&mode=d", lat, lon
                )
                // Locale.US in the format keeps a dot as the decimal separator, and %f prints six
                // decimals, e.g. 48.2 and 16.37 give
                // "google.navigation:q=48.200000,16.370000&mode=d".
                val uri = navigationUri.toUri()
                navIntent = Intent(Intent.ACTION_VIEW, uri)
                // setPackage restricts the intent to this package; if it is not installed,
                // navigate's resolveActivity check finds nothing and no activity is started.
                navIntent.setPackage("com.google.android.apps.maps")
            }
        }

        return navIntent
    }

    private fun buildMapObjectIntent(
        context: Context,
        mapObject: OperationItem
    ): Intent {
        var lat: Double
        var lon: Double
        // The NAV_LAT/NAV_LON system values win only when both keys exist, and the casts require
        // both values to be Double; otherwise y and x of l are used as latitude and longitude.
        if (mapObject.containsSysKey("NAV_LAT") && mapObject.containsSysKey("NAV_LON")) {
            lat = mapObject.getSysValue("NAV_LAT") as Double
            lon = mapObject.getSysValue("NAV_LON") as Double
        } else {
            lat = mapObject.l.y
            lon = mapObject.l.x
        }

        return buildNavigationIntent(context, lat, lon)
    }

    /**
     * A passed install check can still yield null if createNavigationApp fails to load the icon or
     * label.
     */
    fun getGoogleMapsApp(context: Context): NavigationAppData? {
        val isGoogleMapsInstalled = isPackageInstalled("com.google.android.apps.maps", context.packageManager)
        return if (isGoogleMapsInstalled) {
            createNavigationApp(context, "com.google.android.apps.maps", NavigationSettingsFragment.NavigationApp.GOOGLE_MAPS)
        } else {
            null
        }
    }

    fun getHereApp(context: Context): NavigationAppData? {
        val hereAppInstalled = isPackageInstalled("com.here.app.maps", context.packageManager)
        return if (hereAppInstalled) {
            createNavigationApp(context, "com.here.app.maps", NavigationSettingsFragment.NavigationApp.HERE)
        } else {
            null
        }
    }

    fun getMapTripApp(context: Context): NavigationAppData? {
        val mapTripUri = "maptrip://navigate?latitude=&longitude="
        val intent = Intent(Intent.ACTION_VIEW, mapTripUri.toUri())
        val resolveInfo = intent.resolveActivity(context.packageManager)
        return if (resolveInfo != null) {
            createNavigationApp(context, resolveInfo.packageName, NavigationSettingsFragment.NavigationApp.MAP_TRIP)
        } else {
            null
        }
    }

    /**
     * The fixed order (MAP_TRIP, GOOGLE_MAPS, WAZE, HERE) decides which dialog slot each app
     * fills, and the list holds at most four entries.
     */
    fun getNavigationApps(context: Context): ArrayList<NavigationAppData> {
        val navigationApps = ArrayList<NavigationAppData>()
        val googleMapsApp = getGoogleMapsApp(context)
        val mapTripApp = getMapTripApp(context)
        val wazeApp = getWazeApp(context)
        val hereApp = getHereApp(context)

        if (mapTripApp != null) {
            navigationApps.add(mapTripApp)
        }
        if (googleMapsApp != null) {
            navigationApps.add(googleMapsApp)
        }
        if (wazeApp != null) {
            navigationApps.add(wazeApp)
        }
        if (hereApp != null) {
            navigationApps.add(hereApp)
        }

        return navigationApps
    }

    fun getWazeApp(context: Context): NavigationAppData? {
        val isWazeInstalled = isPackageInstalled("com.waze", context.packageManager)
        return if (isWazeInstalled) {
            createNavigationApp(context, "com.waze", NavigationSettingsFragment.NavigationApp.WAZE)
        } else {
            null
        }
    }

    /**
     * Same resolution probe as getMapTripApp, without loading an icon or label.
     */
    fun isMapTripInstalled(context: Context): Boolean {
        val mapTripUri = "maptrip://navigate?latitude=&longitude="
        val intent = Intent(Intent.ACTION_VIEW, mapTripUri.toUri())
        val resolveInfo = intent.resolveActivity(context.packageManager)
        return resolveInfo != null
    }

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which maps to false.
     */
    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

        return true
    }

    /**
     * Launches a selection bottom sheet dialog of navigation app to use for the navigation.
     *
     * Selecting an app stores it as the navigation app preference; selecting the already
     * selected app launches the navigation intent.
     *
     * If only one of the navigation app is available on the device, it is set as the navigation app
     * preference at all times.
     */
    fun showNavigationChooser(
        context: Context,
        mapObject: OperationItem? = null,
        latitude: Double? = null,
        longitude: Double? = null
    ) {
        val navigationApps = getNavigationApps(context)
        val alwaysNavigate = AppPreferences.getNavigationAlwaysPreference(context)

        // With zero apps no preference is written, and navigate uses whatever is already stored.
        if (alwaysNavigate || navigationApps.size <= 1) {
            if (navigationApps.size == 1) {
                AppPreferences.setNavigationPreference(context, navigationApps[0].type.name)
            }
            navigate(context, mapObject, latitude, longitude)
        } else {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated without a parent because the dialog becomes its container through
            // setContentView.
            val dialogView = inflater.inflate(R.layout.sheet_navigation_selection, null)
            val dialog = BottomSheetDialog(context)
            dialog.setContentView(dialogView)

            val firstSelection = dialogView.findViewById<TextView>(R.id.firstSelection)
            val secondSelection = dialogView.findViewById<TextView>(R.id.secondSelection)
            val thirdSelection = dialogView.findViewById<TextView>(R.id.thirdSelection)
            val fourthSelection = dialogView.findViewById<TextView>(R.id.fourthSelection)
            val navigationOnce = dialogView.findViewById<TextView>(R.id.navigationOnce)
            val navigationAlways = dialogView.findViewById<TextView>(R.id.navigationAlways)
            // 56 dp converted to pixels; the bounds must be set on each drawable because
            // setCompoundDrawables uses the drawable's bounds as given.
            var iconSize = AppUtils.dpToPx(56F, context).toInt()

            // In this branch the list always has at least two entries; the third and fourth slots
            // are only made visible here when enough apps exist.
            if (navigationApps.size >= 2) {
                navigationApps[0].drawable.setBounds(0, 0, iconSize, iconSize)
                firstSelection.setCompoundDrawables(null, navigationApps[0].drawable, null, null)
                firstSelection.text = navigationApps[0].name
                navigationApps[1].drawable.setBounds(0, 0, iconSize, iconSize)
                secondSelection.setCompoundDrawables(null, navigationApps[1].drawable, null, null)
                secondSelection.text = navigationApps[1].name
            }
            if(navigationApps.size >= 3){
                thirdSelection.visibility = View.VISIBLE
                navigationApps[2].drawable.setBounds(0, 0, iconSize, iconSize)
                thirdSelection.setCompoundDrawables(null, navigationApps[2].drawable, null, null)
                thirdSelection.text = navigationApps[2].name
            }
            if(navigationApps.size == 4){
                fourthSelection.visibility = View.VISIBLE
                navigationApps[3].drawable.setBounds(0, 0, iconSize, iconSize)
                fourthSelection.setCompoundDrawables(null, navigationApps[3].drawable, null, null)
                fourthSelection.text = navigationApps[3].name
            }

            val appName = AppPreferences.getNavigationPreference(context)
            val selectedNavigation = NavigationSettingsFragment.NavigationApp.valueOf(appName)
            // NONE highlights the first slot without storing anything; a stored app missing from
            // the list (for instance, no longer installed) is replaced by the first app, which is
            // stored and highlighted.
            if(selectedNavigation == NavigationSettingsFragment.NavigationApp.NONE) {
                firstSelection.isSelected = true
            } else {
                var selectionMade = false
                for (i in navigationApps.indices) {
                    if (navigationApps[i].type == selectedNavigation) {
                        when (i) {
                            0 -> firstSelection.isSelected = true
                            1 -> secondSelection.isSelected = true
                            2 -> thirdSelection.isSelected = true
                            3 -> fourthSelection.isSelected = true
                        }
                        selectionMade = true
                    }
                }
                if (!selectionMade) {
                    AppPreferences.setNavigationPreference(context, navigationApps[0].type.name)
                    firstSelection.isSelected = true
                }
            }

            // A tap on an unselected slot only stores it and moves the highlight; a tap on the
            // already highlighted slot navigates and closes. Each listener clears the other three
            // slots so exactly one stays highlighted.
            firstSelection.setOnClickListener {
                if (firstSelection.isSelected) {
                    navigate(context, mapObject, latitude, longitude)
                    dialog.dismiss()
                } else {
                    AppPreferences.setNavigationPreference(context, navigationApps[0].type.name)
                    firstSelection.isSelected = true
                    secondSelection.isSelected = false
                    thirdSelection.isSelected = false
                    fourthSelection.isSelected = false
                }
            }
            secondSelection.setOnClickListener {
                if (secondSelection.isSelected) {
                    navigate(context, mapObject, latitude, longitude)
                    dialog.dismiss()
                } else {
                    AppPreferences.setNavigationPreference(context, navigationApps[1].type.name)
                    secondSelection.isSelected = true
                    firstSelection.isSelected = false
                    thirdSelection.isSelected = false
                    fourthSelection.isSelected = false
                }
            }
            thirdSelection.setOnClickListener {
                if (thirdSelection.isSelected) {
                    navigate(context, mapObject, latitude, longitude)
                    dialog.dismiss()
                } else {
                    AppPreferences.setNavigationPreference(context, navigationApps[2].type.name)
                    thirdSelection.isSelected = true
                    secondSelection.isSelected = false
                    firstSelection.isSelected = false
                    fourthSelection.isSelected = false
                }
            }
            fourthSelection.setOnClickListener {
                if (fourthSelection.isSelected) {
                    navigate(context, mapObject, latitude, longitude)
                    dialog.dismiss()
                } else {
                    AppPreferences.setNavigationPreference(context, navigationApps[3].type.name)
                    fourthSelection.isSelected = true
                    secondSelection.isSelected = false
                    thirdSelection.isSelected = false
                    firstSelection.isSelected = false
                }
            }
            // Navigates with the current preference and leaves the always flag unset, so the sheet
            // appears again next time.
            navigationOnce.setOnClickListener {
                navigate(context, mapObject, latitude, longitude)
                dialog.dismiss()
            }
            navigationAlways.setOnClickListener {
                // Once this flag is set, later showNavigationChooser calls take the direct path
                // and skip the sheet.
                AppPreferences.setNavigationAlwaysPreference(context, true)
                navigate(context, mapObject, latitude, longitude)
                dialog.dismiss()
            }

            // Forces the expanded state once shown, so every row is visible without dragging the
            // sheet up.
            dialog.setOnShowListener {
                val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                if (bottomSheet != null) {
                    val behavior = BottomSheetBehavior.from(bottomSheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }

            dialog.show()
        }
    }

    /**
     * Navigates either to the map object location (if non-null object passed) or the manually
     * supplied location with the user specified app.
     */
    fun navigate(context: Context, mapObject: OperationItem? = null, latitude: Double? = null, longitude: Double? = null) {
        // A non-null mapObject takes priority over latitude/longitude; if neither is usable the
        // intent is null and the call does nothing.
        val navigationIntent = if(mapObject != null) {
            buildMapObjectIntent(context, mapObject)
        } else if (latitude != null && longitude != null) {
            buildNavigationIntent(context, latitude, longitude)
        } else {
            null
        }

        // If no installed activity resolves the intent, startActivity is never called and the call
        // ends silently.
        val intent = navigationIntent?.resolveActivity(context.packageManager)

        if (navigationIntent != null && intent != null) {
            context.startActivity(navigationIntent)
        }
    }
}
