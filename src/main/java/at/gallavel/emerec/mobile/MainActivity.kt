/*
 * Runs the main map screen. It embeds an EmergencyMapFragment and loads the map objects for the
 * visible region from MapObjectDao on a worker thread. A bottom panel shows either the details of
 * a selected object or search results. A search queries the server and the platform Geocoder in
 * parallel, and both feed one SearchResultAdapter; a five-second deadline decides when the
 * progress bar gives way to whatever results exist. The bound SynchronisationService and
 * SocketIOService get map-area updates and sync requests from lifecycle callbacks, broadcasts and
 * location fixes. Panel heights are measured by hand and passed to the map as bottom padding, so
 * every show, hide or resize step must set that padding again.
 */
package at.gallavel.emerec.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.loader.app.LoaderManager
import at.gallavel.emerec.dispatcher.MapPosition
import at.gallavel.emerec.feed.BadgeVisibilityLoader
import at.gallavel.emerec.feed.ObjectDetailActivity
import at.gallavel.emerec.feed.OperationDetailActivity
import at.gallavel.emerec.mobile.alarms.AlarmScheduler
import at.gallavel.emerec.mobile.contacts.ContactListActivity
import at.gallavel.emerec.mobile.database.MapObjectDao
import at.gallavel.emerec.mobile.logging.ActivityLogger
import at.gallavel.emerec.mobile.logging.PerformanceLogger
import at.gallavel.emerec.mobile.model.DetailLevel
import at.gallavel.emerec.mobile.model.GeoBounds
import at.gallavel.emerec.mobile.model.GeoLocation
import at.gallavel.emerec.mobile.model.MapState
import at.gallavel.emerec.mobile.model.SearchRequest
import at.gallavel.emerec.mobile.model2.AddressItem
import at.gallavel.emerec.mobile.model2.FormattedText
import at.gallavel.emerec.mobile.model2.ModificationType
import at.gallavel.emerec.mobile.model2.ObjectBatch
import at.gallavel.emerec.mobile.model2.ObjectRequest
import at.gallavel.emerec.mobile.model2.ObjectType
import at.gallavel.emerec.mobile.model2.OperationItem
import at.gallavel.emerec.mobile.model2.SysEntry
import at.gallavel.emerec.mobile.navigation.AddressFormatter
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.BroadcastAction
import at.gallavel.emerec.mobile.navigation.MarkerIcons
import at.gallavel.emerec.mobile.navigation.NavigationLauncher
import at.gallavel.emerec.mobile.navigation.NotificationHelper
import at.gallavel.emerec.mobile.navigation.StartupSync
import at.gallavel.emerec.mobile.navigation.StringFormatter
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity
import at.gallavel.emerec.mobile.preferences.SettingsActivity
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import at.gallavel.emerec.mobile.service.LocationTrackingService
import at.gallavel.emerec.mobile.service.SocketIOService
import at.gallavel.emerec.mobile.service.SynchronisationService
import at.gallavel.emerec.mobile.view.EmergencyMapFragment
import at.gallavel.emerec.mobile.view.ObjectTypeFilterDialog
import at.gallavel.emerec.mobile.view.ScaleBarView
import at.gallavel.emerec.mobile.view.SearchLayoutMeasurer
import at.gallavel.emerec.mobile.view.SearchResultAdapter
import com.baoyz.swipemenulistview.SwipeMenuCreator
import com.baoyz.swipemenulistview.SwipeMenuItem
import com.baoyz.swipemenulistview.SwipeMenuListView
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.color.MaterialColors
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.messaging.FirebaseMessaging
import me.toptas.fancyshowcase.FancyShowCaseQueue
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.listener.OnCompleteListener
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the callback target for the navigation drawer, the map fragment (through MapController),
 * the LocationTracker and the object type filter dialog. Most public overrides are entry points
 * for those collaborators, but several of them (clearSelection, setItemVisible,
 * moveToCurrentLocation) are also called from inside the activity.
 */
class MainActivity : AppCompatActivity(),
    NavigationDrawerFragment.DrawerCallbacks,
    MapController,
    LocationListener,
    ObjectTypeFilterDialog.Listener {
    /**
     * Camera follow state that the my-location button steps through: NONE, then FOLLOW_ONCE, then
     * FOLLOW, then back to NONE through moveToCurrentLocation. Each change is handed to the map
     * fragment. Only FOLLOW also sets FLAG_KEEP_SCREEN_ON, and moveToCurrentLocation clears that
     * flag again.
     */
    enum class LocationFollowMode {
        NONE, FOLLOW_ONCE, FOLLOW
    }

    private var navigationDrawer: NavigationDrawerFragment? = null

    /**
     * Verwendet zum speichern des Toolbar Titels.
     */
    private var title: CharSequence? = null
    private var mapFragment: EmergencyMapFragment? = null
    private var menu: Menu? = null
    /**
     * Null until the first location fix. onLocation then stores the accuracy in meters here, and
     * updateLocationMenuItem switches to the receiving icon as soon as it is non-null.
     */
    private var accuracyText: String? = null
    /**
     * Set by adjustMapObjectView when the panel or the host layout still measures 0. While it is
     * true, a detail response from the server may make the map object panel visible and adjusts
     * its height once more, because the first measurement could not be used.
     */
    private var pendingLayout = false
    /**
     * Has to be assigned before requestLocationUpdates, getCurrentLocation or onDestroy use it.
     * onCreate assigns it just before it calls requestLocationPermissionIfNeeded for that reason.
     */
    private lateinit var locationTracker: LocationTracker

    /**
     * Geocoder instance used to resolve addresses and coordinates.
     */
    private var geocoder: Geocoder? = null

    private lateinit var searchResultAdapter: SearchResultAdapter

    /**
     * These two flags track the server half and the geocoder half of performSearch. Each flag is
     * cleared only when its result still matches the text in the query box, and
     * updateSearchDescription reads both to choose between progress and the list.
     */
    private var serverSearchRunning = false
    private var geocodeRunning = false

    /**
     * Wall-clock time in milliseconds after which updateSearchDescription may show progress or
     * partial results. performSearch sets it to the current time plus 5000.
     */
    private var searchDeadline: Long = 0

    /**
     * One bottom-up animation shared by the search panel and the map object panel. Each user calls
     * setAnimationListener before starting it, which replaces the previous listener, so only the
     * latest caller's onAnimationStart makes its panel visible.
     */
    private var bottomUpAnimation: Animation? = null
    /**
     * Created at the end of onCreate. onResume registers it for connectivity changes, and onPause
     * unregisters it through unregisterActionReceiver.
     */
    private var searchReceiver: BroadcastReceiver? = null

    private var synchronisationService: SynchronisationService? = null
    /**
     * Binder delivered by socketConnection. It stays null until that service is bound, so every
     * use checks for null first.
     */
    private var socketService: SocketIOService.LocalBinder? = null

    /**
     * Runs the notification clearing that onResume schedules. onPause cancels it and puts a new
     * Timer in its place, because a cancelled java.util.Timer rejects new tasks.
     */
    private var timer = Timer()

    /**
     * Posts work back to the main thread: marker updates from the loader thread, the search
     * deadline check, the delayed resizes after a configuration change and the background location
     * request from onPause.
     */
    private val uiHandler = ActivityHandler(this)

    /**
     * Keeps requestLocationPermissionIfNeeded from requesting location updates more than once. The
     * delayed task in onPause sets it back to true before it requests updates itself.
     */
    private var needsLocationUpdate = true

    /**
     * Id of the object whose details were requested last. loadObjectFromServer ignores any
     * response with a different id, so a slow answer for an earlier selection cannot overwrite the
     * panel. The value starts at -1, and other code can read it but not set it.
     */
    var requestedObjectId: Long = -1L
        private set

    /**
     * True only when onCreate ran without saved state. Only in that case does onMapLoaded process
     * the launching intent's extras, so a recreated activity does not act on the same notification
     * again.
     */
    private var freshStart = true

    /**
     * Nullable so that unbindSynchronisationService can mark the service as unbound. A second
     * call, for example a logout followed by onDestroy, then does not unbind again. Once
     * connected, it keeps the binder's service and starts a sync at once.
     */
    private var synchronisationConnection: ServiceConnection? = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            synchronisationService = (service as SynchronisationService.LocalBinder).getService()
            refreshSynchronisation()
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * When connected, it registers a SocketListener for incoming operations and reconnects, then
     * switches the socket service to foreground mode.
     */
    private val socketConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            socketService = service as SocketIOService.LocalBinder
            socketService?.setServiceListener(SocketListener())
            socketService?.startForeground()
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }

    /**
     * Object types the user has excluded from the map; loadMapObjectsInRegion leaves out every
     * type listed here. onCreate loads it from preferences, drawer items toggle single entries,
     * and the filter dialog replaces its whole content.
     */
    private val objectFilterList = ArrayList<ObjectType>()

    /**
     * Receives app-wide broadcasts and the platform connectivity change. It is registered in
     * onCreate and unregistered in onDestroy, so it keeps receiving while the activity is paused.
     */
    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // When the broadcast reports that a connection exists and the socket service is bound, the
        // service is moved back to foreground mode. A lost connection changes nothing here.
        private fun handleConnectivity(intent: Intent) {
            if (!intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                    false
                ) && socketService != null
            ) {
                socketService!!.startForeground()
            }
        }

        // Used on logout. The sync service is unbound first, then each file in the app's private
        // files directory is deleted by name. A null directory or a null listing means nothing is
        // deleted.
        private fun clearAppFiles() {
            unbindSynchronisationService()

            // delete all saved files
            val dir = filesDir
            if (dir != null) {
                val children = dir.list()
                if (children != null) {
                    for (child in children) {
                        deleteFile(child)
                    }
                }
            }
        }

        // Handles one action per broadcast. Startup completion refreshes the drawer, the menu and
        // the title; a location-transmission change updates the menu item and starts the tracking
        // service if permitted; a reconnect recreates the whole activity.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BroadcastAction.STARTUP_FINISHED.action) {
                navigationDrawer?.refreshItems()
                invalidateOptionsMenu()
                refreshTitle()
            } else if (action == BroadcastAction.LOCATION_TRANSMISSION_CHANGED.action) {
                updateLocationMenuItemState()
                LocationTrackingService.startIfPermitted(context)
            } else if (action == BroadcastAction.SYNC_FINISHED.action) {
                // Sync completion and a newly arrived operation only reload the markers from the
                // local database. The received data is written by other code.
                loadMapObjectsInRegion()
            } else if (action == BroadcastAction.OPERATION_ARRIVED.action) {
                loadMapObjectsInRegion()
            } else if (action == BroadcastAction.LOGOUT_REQUESTED.action) {
                clearAppFiles()
            } else if (action == ConnectivityManager.CONNECTIVITY_ACTION) {
                handleConnectivity(intent)
            } else if (action == BroadcastAction.TOKEN_CHANGED.action) {
                synchronisationService?.requestSync(true)
            } else if (action == BroadcastAction.APP_SET_TO_FOREGROUND.action) {
                if (synchronisationService != null) {
                    synchronisationService!!.requestSync(false)
                }
            } else if (action == BroadcastAction.APP_SET_TO_BACKGROUND.action) {
                // nothing to do while in background
            } else if (action == BroadcastAction.RECONNECT_FINISHED.action) {
                // recreate the activity after reconnecting
                recreate()
            }
        }
    }

    /**
     * Hide the bottom bar which contains the zoom buttons.
     */
    private fun hideBottomBar() {
        (findViewById<View>(R.id.bottom_bar) as LinearLayout).visibility = View.GONE
        (findViewById<View>(R.id.scaleBarView) as ScaleBarView).visibility = View.GONE
        // Hides the zoom bar and the scale bar. The map's bottom padding is set to 0 only when the
        // drawer fragment exists and is not visible.
        val drawer = navigationDrawer
        if (drawer != null && !drawer.isVisible) {
            mapFragment?.setBottomPadding(0)
        }
    }

    /**
     * Does nothing until a menu has been created. The item is enabled only while push
     * notifications are on. The volume preference picks the icon: mute_volume shows mute,
     * ringtone_volume shows ringtone, and any other value shows the custom icon.
     */
    private fun updateVolumeMenuItem() {
        val menu = this.menu ?: return
        val menuItem = menu.findItem(R.id.action_volume)
        if (menuItem != null) {
            menuItem.isEnabled = AppPreferences.getPushNotificationEnabled(this)

            if (AppPreferences.getPushNotificationEnabled(this)) {
                val mode = AppPreferences.getNotificationSoundVolume(this)
                if (mode == "mute_volume") {
                    menuItem.setIcon(R.drawable.ic_action_volume_mute_white)
                    menuItem.setTitle(R.string.action_volume_mute)
                } else if (mode == "ringtone_volume") {
                    menuItem.setIcon(R.drawable.ic_action_volume_ringtone_white)
                    menuItem.setTitle(R.string.action_volume_ringtone)
                } else {
                    menuItem.setIcon(R.drawable.ic_action_volume_high_white)
                    menuItem.setTitle(R.string.action_volume_custom)
                }
            } else {
                menuItem.setIcon(R.drawable.ic_action_notification_off_white)
                menuItem.setTitle(R.string.action_volume_custom)
            }
        }
    }

    /**
     * Clears the map selection and the target marker even when the panel is already hidden. Only
     * the visibility change and the reset of the bottom padding to the bar height wait for the
     * panel to be shown. With animation, both happen when the top_down animation ends.
     */
    private fun hideMapObjectView(animated: Boolean) {
        mapFragment?.clearSelection()
        mapFragment?.removeTargetMarker(true)

        val mapObjectView = findViewById<View>(R.id.mapObjectView) as RelativeLayout
        if (mapObjectView.visibility == View.INVISIBLE) {
            return
        }
        if (animated) {
            val top_down = AnimationUtils.loadAnimation(this, R.anim.top_down)
            top_down.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    val mapObjectView = findViewById<View>(R.id.mapObjectView) as RelativeLayout
                    mapObjectView.visibility = View.INVISIBLE
                    mapFragment?.setBottomPadding(mapZoom)
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).startAnimation(top_down)
        } else {
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility =
                View.INVISIBLE
            mapFragment?.setBottomPadding(mapZoom)
        }
    }

    private fun refreshVolumeMenuItem() {
        updateVolumeMenuItem()
    }

    /**
     * Swipe action for "hide": marks the result at this adapter position as not visible. That also
     * stores the flag in the database and may drop the row from the list.
     */
    private fun removeSearchResultItem(
        item: Int,
        adapter: SearchResultAdapter,
        view: ListView
    ) {
        setSearchItemVisibility(item, adapter, view, false)
    }

    /**
     * Returns early if the panel is already hidden. Otherwise the bottom padding goes back to the
     * bar height, either at once or when the top_down animation ends.
     */
    private fun hideSearchView(animated: Boolean) {
        val searchView = findViewById<View>(R.id.searchView) as RelativeLayout
        if (searchView.visibility == View.INVISIBLE) {
            return
        }
        if (!animated) {
            (findViewById<View>(R.id.searchView) as RelativeLayout).visibility =
                View.INVISIBLE
            mapFragment?.setBottomPadding(mapZoom)
            return
        }
        val top_down = AnimationUtils.loadAnimation(this, R.anim.top_down)
        top_down.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                (findViewById<View>(R.id.searchView) as RelativeLayout).visibility =
                    View.INVISIBLE
                mapFragment?.setBottomPadding(mapZoom)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        (findViewById<View>(R.id.searchView) as RelativeLayout).startAnimation(top_down)
    }

    /**
     * Zeigt eine Liste von Attributes an.
     *
     * @param item Das geladene [OperationItem] das das Attribut entält.
     * @param table [TableLayout] das die Attribute enthält.
     * @param isLoading `true`, wenn die Attribute noch geladen werden sollen.
     */
    private fun addAttributesTo(
        item: OperationItem?,
        table: TableLayout,
        isLoading: Boolean
    ) {
        // Rebuilds the rows from scratch on each call. When the item has its own attributes, the
        // operation rows (tag and alarm time) come first and the attribute rows continue their
        // index, which keeps the alternating row colours in order. Example: with a tag and an
        // alarm time present, those take indices 0 and 1 and the first attribute gets 2.
        table.removeAllViews()
        var tableRowIndex = 0
        if (item?.att != null && !item.att.isEmpty()) {
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<RelativeLayout>(R.id.attributeHeader).visibility =
                View.VISIBLE
            tableRowIndex = addOperationAttributes(item, table)
            for (attribute in item.att) {
                val row = createAttributeRow(item, tableRowIndex, attribute)
                table.addView(
                    row,
                    TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                    )
                )
                tableRowIndex++
            }
        } else if (addOperationAttributes(item, table) > 0) {
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<RelativeLayout>(R.id.attributeHeader).visibility =
                View.VISIBLE
        } else {
            // No row of any kind exists. While loading, one placeholder row with the
            // empty-attributes text is added and the header is hidden.
            if (isLoading) {
                val row = TableRow(this)
                row.id = tableRowIndex
                row.layoutParams = TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT
                )
                val value = TextView(this)
                value.setText(R.string.map_object_empty_attributes)
                row.addView(value)
                table.addView(
                    row,
                    TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            }
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<RelativeLayout>(R.id.attributeHeader).visibility =
                if (isLoading) View.GONE else tableRowIndex
        }
    }

    /**
     * Looks up the drawer fragment from the layout and reads the organisation name as the toolbar
     * title. Must run after setContentView.
     */
    private fun initNavigationDrawer() {
        navigationDrawer = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment?
        title = AppPreferences.getOrgName(this)

        // Set up the drawer.
        navigationDrawer?.setUp(
            R.id.navigation_drawer,
            findViewById<View>(R.id.drawer_layout) as DrawerLayout
        )
    }

    /**
     * Initialize the Search.
     */
    private fun initSearch() {
        // This Geocoder is used by both GeocodeTask and ReverseGeocodeTask through a non-null
        // assertion, so initSearch must run before any search or tap on the map.
        geocoder = Geocoder(this)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchableInfo = searchManager.getSearchableInfo(componentName)

        val searchViewQuery = findViewById<SearchView>(R.id.searchViewQuery)
        searchViewQuery.setSearchableInfo(searchableInfo)
        // Returning false from submit lets the SearchView run its default handling; with the
        // searchable info set above, that sends a search intent, which onNewIntent handles as
        // ACTION_SEARCH.
        searchViewQuery.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Reacts only while the search panel is open. Emptying the query clears the results,
            // the list choice, the map selection and the map items, then shows the description
            // again. The event is then reported as handled.
            override fun onQueryTextChange(query: String?): Boolean {
                val searchView = findViewById<View>(R.id.searchView) as RelativeLayout

                if (searchView.visibility == View.VISIBLE) {
                    if (query == null || query.isEmpty()) {
                        searchResultAdapter.clear()
                        searchResultAdapter.notifyDataSetChanged()
                        (findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView).clearChoices()
                        mapFragment?.clearSelection()
                        mapFragment?.clearItems()
                        setSearchProgressState(true, false, false)
                        return true
                    }
                }

                return false
            }
        })
        initSearchResultList()
    }

    /**
     * Sets up the result list: one adapter, a swipe menu whose item depends on the row's view
     * type, a tap to show an object, and a long press to open its panel.
     */
    private fun initSearchResultList() {
        // create an empty adapter we can use to display the loaded data
        searchResultAdapter = SearchResultAdapter(this, R.layout.search_result, R.id.searchResultText)
        val listView = findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView
        listView.adapter = searchResultAdapter

        // The adapter reports the view type of each row. Type 1 gets the hide icon
        // (createFrontSwipeMenu) and type 2 gets the show icon (createBackSwipeMenu); other types
        // get no swipe menu.
        val creator = SwipeMenuCreator { menu ->
            if (menu.viewType == 1) {
                menu.addMenuItem(createFrontSwipeMenu())
            } else if (menu.viewType == 2) {
                menu.addMenuItem(createBackSwipeMenu())
            }
        }

        // set creator
        (findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView).setMenuCreator(creator)

        (findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView).setOnMenuItemClickListener { itemPosition, menu, index ->
            if (index == 0) {
                // Only the first swipe menu item (index 0) is handled. View type 1 hides the row's
                // object and view type 2 shows it again. Returning true tells the list the click
                // was consumed.
                if (menu.viewType == 1) {
                    removeSearchResultItem(
                        itemPosition,
                        searchResultAdapter,
                        findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView
                    )
                } else if (menu.viewType == 2) {
                    addSearchItem(
                        itemPosition,
                        searchResultAdapter,
                        findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView
                    )
                }
                true
            } else {
                false
            }
        }
        val list = findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView
        // A tap first stops location following, so the camera does not jump back. It then centres
        // the map on the item at the object zoom level and highlights its marker.
        list.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val item = searchResultAdapter.getItem(position)
                if (item != null && item.l != null) {
                    moveToCurrentLocation()
                    val location = item.l
                    // Invalid coordinates cannot move the camera. The item is opened through
                    // setItemVisible instead, which shows its details in the panel.
                    if (location.isValid) {
                        mapFragment?.moveCameraWithZoom(
                            LatLng(location.y, location.x),
                            AppPreferences.getMapZoomLevelForObjects(this),
                            false
                        )
                    } else {
                        (findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView).clearChoices()
                        mapFragment?.clearSelection()
                        setItemVisible(item, false)
                    }
                    mapFragment?.showSelectedMarker(item)
                }
            }
        (findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView).onItemLongClickListener =
            AdapterView.OnItemLongClickListener { _, _, position, _ ->
                (findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView).clearChoices()
                // A long press always opens the item's panel without moving the camera first,
                // after clearing the list choice and the map selection.
                mapFragment?.clearSelection()
                val item = searchResultAdapter.getItem(position)
                if (item != null && item.l != null) {
                    ActivityLogger.logInfo("setOnItemLongClickListener2")
                    setItemVisible(item, false)
                }
                true
            }
        // Starts with only the description visible: no progress bar and no list.
        setSearchProgressState(true, false, false)
    }

    /**
     * Compares exact, case-sensitive names of ObjectType constants. onDrawerItemSelected relies on
     * this check so that ObjectType.valueOf is only called with a name that exists.
     */
    private fun isObjectFilterType(name: String): Boolean {
        for (type in ObjectType.values()) {
            if (type.name == name) {
                return true
            }
        }

        return false
    }

    /**
     * Called about 100 ms after a socket message arrives. It selects the pushed item on the map
     * and reloads the markers of the visible region.
     */
    private fun updateMapObjectMarkers(selectedItem: OperationItem?) {
        mapFragment?.selectItem(selectedItem)
        loadMapObjectsInRegion()
    }

    private fun startNavigationToPoint(latitude: Double, longitude: Double) {
        NavigationLauncher.navigate(this, latitude = latitude, longitude = longitude)
    }

    /**
     * Starts the navigation to a Operation Object.
     *
     * @param item The Operation to navigate to.
     */
    private fun startNavigationToObject(item: OperationItem) {
        NavigationLauncher.navigate(this, item)
    }

    /**
     * Shows information about an arbitrary point in the Map.
     * @param point The map position.
     */
    private fun showPoiMapObject(point: LatLng) {
        // Set the title text view to the description
        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<TextView>(R.id.textViewObjectTitle).text =
            getString(R.string.map_object_type_poi)
        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<TextView>(R.id.textViewObjectDescription).text =
            formatCoordinates(point.longitude, point.latitude)
        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<ImageView>(R.id.imageViewObjectIcon)
            .setImageResource(MarkerIcons.getIconResource(ObjectType.POI))
        // Set the operation type text view to the operation type description
        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<TextView>(R.id.textViewObjectType).setText(
            MarkerIcons.getLabelResource(ObjectType.POI)
        )
        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<LinearLayout>(R.id.mapObjectDetailView).visibility = View.GONE
        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(R.id.linearLayoutViewMapObjectContentResponseState).visibility = View.GONE

        // The fields are filled before adjustMapObjectView so the measurement includes them. The
        // title starts as the POI label, and ReverseGeocodeTask later replaces it with a street
        // address if one is found.
        adjustMapObjectView(
            point.latitude, point.longitude,
            true
        )
        mapFragment?.showTargetMarker(point)

        // The performance timer is keyed by the task's toString, and the task uses the same key to
        // mark and stop that timer in the background.
        val geocodeTask = ReverseGeocodeTask()
        PerformanceLogger.startTimer(geocodeTask.toString())
        geocodeTask.execute(point)
    }

    /**
     * Resize the map object detail view.
     *
     * @param maxMapObjectViewHeight The new height of the map object view.
     */
    private fun resizeMapObjectView(
        latitude: Double,
        longitude: Double,
        mapObjectViewHeight: Int,
        maxMapObjectViewHeight: Int,
        animated: Boolean
    ) {
        // Applies the height computed by adjustMapObjectView and pads the map by that height plus
        // the bar height. Example: a 408 px panel and a 112 px bar give 520 px of padding. The
        // camera is centred on the object unless its latitude or its longitude is exactly 0.
        synchronized(this) {
            val newHeight = maxMapObjectViewHeight
            val mapObjectView =
                findViewById<View>(R.id.mapObjectView) as RelativeLayout
            val param = mapObjectView.layoutParams as RelativeLayout.LayoutParams
            param.height = newHeight

            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).layoutParams = param
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).invalidate()
            mapFragment?.setBottomPadding(newHeight + mapZoom)
            if (latitude != 0.0 && longitude != 0.0) {
                mapFragment?.moveCameraWithZoom(
                    LatLng(latitude, longitude),
                    AppPreferences.getMapZoomLevelForObjects(this),
                    false
                )
            }
            // Without animation the panel is shown at once. With animation and a hidden panel, any
            // running animation is cancelled and the shared bottom-up animation makes the panel
            // visible when it starts. If the panel is already visible, only a running animation is
            // cancelled.
            if (!animated) {
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility =
                    View.VISIBLE
            } else if ((findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility != View.VISIBLE) {
                bottomUpAnimation!!.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility =
                            View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                })
                if ((findViewById<View>(R.id.mapObjectView) as RelativeLayout).animation != null) {
                    (findViewById<View>(R.id.mapObjectView) as RelativeLayout).animation.cancel()
                }
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).startAnimation(
                    bottomUpAnimation
                )
            } else if ((findViewById<View>(R.id.mapObjectView) as RelativeLayout).animation != null) {
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).animation.cancel()
            }
        }
    }

    /**
     * Erstellt einen String für ein Attribut. Das Format wird aus dem [FormattedText] genommen.
     *
     * @param formattedText Ein [FormattedText] Objekt, das den Wert enthält.
     * @return Der Wert als String.
     */
    private fun formatAttributeValue(formattedText: FormattedText): String {
        // Passes the attribute's format string and its values to StringFormatter.formatWithDates,
        // which builds the text shown in the value column.
        val dateFormat = formattedText.format
        val values = formattedText.values

        return StringFormatter.formatWithDates(
            this,
            dateFormat,
            values.toTypedArray()
        )
    }

    /**
     * Only for one exact device name: turns on FCM reconnection in the preferences and schedules
     * the AlarmScheduler alarm. All other devices skip this.
     */
    private fun applyDeviceSpecificSetup() {
        if (AppUtils.getDeviceName() == "Samsung SM-T585") {
            AppPreferences.setReconnectFcm(this, true)
            AlarmScheduler.scheduleAlarm(this)
        }
    }

    /**
     * Requests a sync if the service is bound, then asks the map fragment to report its selected
     * item again. It runs on service connection and on each resume.
     */
    private fun refreshSynchronisation() {
        if (synchronisationService != null) {
            synchronisationService!!.requestSync(false)
        }
        mapFragment?.reportSelectedItem()
    }

    /**
     * Collects every action that connectivityReceiver handles into one filter. Adding a new action
     * means extending both this filter and the receiver's dispatch.
     */
    private fun registerActionReceiver() {
        val filter = IntentFilter(BroadcastAction.STARTUP_FINISHED.action)
        filter.addAction(BroadcastAction.LOCATION_TRANSMISSION_CHANGED.action)
        filter.addAction(BroadcastAction.SYNC_FINISHED.action)
        filter.addAction(BroadcastAction.OPERATION_ARRIVED.action)
        filter.addAction(BroadcastAction.LOGOUT_REQUESTED.action)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        filter.addAction(BroadcastAction.TOKEN_CHANGED.action)
        filter.addAction(BroadcastAction.APP_SET_TO_FOREGROUND.action)
        filter.addAction(BroadcastAction.APP_SET_TO_BACKGROUND.action)
        filter.addAction(BroadcastAction.RECONNECT_FINISHED.action)
        registerReceiver(connectivityReceiver, filter)
    }

    /**
     * Registers the connectivity change receiver.
     */
    private fun registerSearchReceiver() {
        // Registered in onResume and unregistered in onPause, so connectivity-driven settings
        // uploads and response resends only run while the screen is in front.
        registerReceiver(searchReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Request location updates from the OS.
     *
     * @param foreground `true` to request less frequent updates with balanced accuracy.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates(foreground: Boolean) {
        // true takes the regular minimum interval with balanced power accuracy. false takes the
        // fallback interval and high accuracy, but only when fine location is granted; otherwise
        // it also uses balanced accuracy. The fastest interval comes from preferences in both
        // cases.
        val minUpdateTime: Int = if (foreground) {
            AppPreferences.getLocationProviderMinUpdateTime(this)
        } else {
            AppPreferences.getLocationProviderMinUpdateTimeFallback(this)
        }
        val fastestUpdateTime: Int = AppPreferences.getLocationProviderFastestUpdateTime(this)

        val client = LocationServices.getFusedLocationProviderClient(this)

        // Existing updates for the same tracker are removed first, so repeated calls replace the
        // request instead of adding a second stream of fixes.
        client.removeLocationUpdates(locationTracker)

        val request = LocationRequest()
        // Die Intervall für wie häufig wir einen Update bekommen in Millisekunden
        request.interval = minUpdateTime.toLong()
        // Wir wollen nicht, dass Updates schneller kommen als das hier definiert.
        request.fastestInterval = fastestUpdateTime.toLong()

        if (foreground) {
            request.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        } else {
            request.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }

        // Updates are requested only with fine or coarse location permission. Without either, the
        // request built above is dropped silently.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            val client = LocationServices.getFusedLocationProviderClient(this)
            client.requestLocationUpdates(request, locationTracker, Looper.getMainLooper())
        }
    }

    /**
     * Fordert Details vom Server für das ausgewählte [OperationItem] an.
     *
     * @param item Ein [OperationItem]
     */
    private fun requestMapObjectDetails(item: OperationItem) {
        // Records the object's id as the latest request before starting the load, so responses for
        // earlier selections are ignored.
        ActivityLogger.logInfo(
            String.format(
                Locale.getDefault(),
                "Request item (%d: %s)",
                item.id,
                item.ti
            )
        )
        requestedObjectId = item.id
        loadObjectFromServer(item)
    }

    /**
     * A null item or a missing network connection resets the panel to its empty state. Otherwise
     * the object is fetched through the EmerecApi built from the configured API URL.
     */
    private fun loadObjectFromServer(item: OperationItem?) {
        // nothing to do if selected item is null
        if (null == item) {
            clearMapObjectDetails()
            return
        }

        val objectId: Long = item.id
        val type: Int = item.ty

        val objectRequest = ObjectRequest()
        objectRequest.objectId = objectId
        objectRequest.type = type
        objectRequest.deviceId = AppPreferences.getDeviceId(this)

        if (!AppUtils.isNetworkConnected(this)) {
            clearMapObjectDetails()
            return
        }

        val endpoint = AppConfig.getApiUrl(this)
        val retrofit = RetrofitFactory.instance.createRetrofit(this, endpoint)
        val api = retrofit.create(EmerecApi::class.java)

        // The request runs on the IO scheduler and its result is handled on the main thread, so
        // the callbacks below may touch views directly.
        api.getObject(objectRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<OperationItem>() {
                override fun onSuccess(operation: OperationItem?) {
                    try {
                        ActivityLogger.logInfo("ObjectTask.onPostExecute")
                        // The response is applied only while the panel is shown or a layout is
                        // still pending. A response that arrives after the user closed the panel
                        // is dropped.
                        if ((findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility == View.VISIBLE || pendingLayout) {
                            if (operation != null) {
                                ActivityLogger.logInfo(
                                    String.format(
                                        Locale.getDefault(),
                                        "result valid (result=%d: request=%d)",
                                        operation.id,
                                        requestedObjectId
                                    )
                                )
                                // A response for an object other than the latest request is
                                // ignored. This happens when the user picks a second object before
                                // the first answer arrives.
                                if (requestedObjectId != operation.id) {
                                    return
                                }

                                if (pendingLayout) {
                                    if ((findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility != View.VISIBLE) {
                                        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility =
                                            View.VISIBLE
                                        ActivityLogger.logInfo("mapObjectView.setVisibility(View.VISIBLE) called")
                                    }
                                }

                                val textViewObjectDescription = (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(R.id.textViewObjectDescription) as TextView
                                setMapObjectDescription(operation, textViewObjectDescription)
                                val attributesView = (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(R.id.textViewAttributeTable) as TableLayout
                                addAttributesTo(operation, attributesView, true)

                                // The deferred layout from adjustMapObjectView is completed here
                                // with the coordinates of the requested item, since content and
                                // size are only known now.
                                if (pendingLayout) {
                                    pendingLayout = false
                                    val mapPosition = item.l
                                    adjustMapObjectView(
                                        mapPosition.y,
                                        mapPosition.x, false
                                    )
                                }
                            }
                            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(R.id.progressBarAttachments).visibility = View.GONE
                            // resize the map object view
                            val mapPosition = item.l
                            // Once the attachment spinner is hidden, the height is measured again,
                            // because the description and the attributes may have changed the
                            // panel's content.
                            adjustMapObjectView(
                                mapPosition.y,
                                mapPosition.x, false
                            )
                        }
                    } catch (e: Exception) {
                        ActivityLogger.logError("""Exception in ObjectTask.onPostExecution: ${e.message} ${e.stackTrace}""".trimIndent())
                    }
                }

                // A failed request leaves the panel with an empty description and the attribute
                // placeholder.
                override fun onError(error: Throwable) {
                    error.printStackTrace()
                    clearMapObjectDetails()
                }
            })
    }

    /**
     * Prüft, ob die Berechtigung gesetzt ist, und fordert sie sonst an.
     */
    private fun checkLocationPermission() {
        // Asks for fine location with request code 1222; onRequestPermissionsResult checks for the
        // same code to continue once the user agrees.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1222
            )
        } else {
            h0()
        }
    }

    /**
     * Perform the server search.
     *
     * @param geoContext Geo context, describing the map position.
     * @param query The user query.
     */
    private fun searchServer(geoContext: MapState?, query: String) {
        // Starts the server search and always ends in handleSearchResult: with null when offline
        // or on error, which falls back to a local database search, or with the server batch.
        val endpoint = AppConfig.getApiUrl(this)
        val retrofit = RetrofitFactory.instance.createRetrofit(this, endpoint)
        val api = retrofit.create(EmerecApi::class.java)

        // The flag is set before the offline check, so that even the offline path clears it again
        // through handleSearchResult.
        serverSearchRunning = true

        if (!AppUtils.isNetworkConnected(this)) {
            handleSearchResult(query, null)
            return
        }

        val request = SearchRequest()
        request.searchTerms = query
        request.geoContext = geoContext
        request.deviceId = AppPreferences.getDeviceId(this)

        api.searchOperations(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<ObjectBatch>() {
                // Stores the returned objects in the local database before showing them, so later
                // region loads and offline searches can find them.
                override fun onSuccess(result: ObjectBatch?) {
                    // store results in database
                    if (result != null && result.objects != null) {
                        val dao = MapObjectDao(this@MainActivity)
                        dao.open()

                        for (item in result.objects) {
                            // A locally known operation keeps its stored response state and is
                            // marked MODIFIED, so the upsert below does not replace the user's
                            // answer with the server's.
                            if (item.objectType() === ObjectType.OPERATION_OBJECT) {
                                // check if response state was changed locally
                                val existingCopy = dao.getOperation(item.id)

                                if (existingCopy != null) {
                                    item.responseState = existingCopy.responseState
                                    item.m = ModificationType.MODIFIED.ordinal
                                }
                            }
                        }

                        dao.upsertAll(result.objects)

                        dao.clear()
                    }

                    handleSearchResult(
                        query,
                        result
                    )
                }

                override fun onError(error: Throwable) {
                    error.printStackTrace()

                    handleSearchResult(query, null)
                }
            })
    }

    /**
     * Shows the stored title in the action bar and refreshes the location item. Called after the
     * menu is inflated and on every resume.
     */
    private fun updateActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.title = title
        }
        updateLocationMenuItem()
    }

    /**
     * Setzt die Beschreibung in der Map Object Details.
     *
     * @param item Ein [OperationItem] von dem die Details benötigt werden.
     * @param textViewObjectDescription Ein [TextView], in dem es angezeigt wird.
     */
    private fun setMapObjectDescription(
        item: OperationItem?,
        textViewObjectDescription: TextView
    ) {
        // Search results show their formatted coordinates instead of a description when the
        // location is valid. Text that is not empty is linkified for web, email, phone and map
        // addresses; an empty text hides the view.
        var mapObjectDescription: CharSequence? = if (item == null) "" else item.d
        if (item != null && item.objectType() === ObjectType.SEARCH_RESULT && item.l != null) {
            val location = item.l
            if (location.isValid) {
                mapObjectDescription = formatCoordinates(
                    location.x,
                    item.l.y
                )
            }
        }
        if (!mapObjectDescription.isNullOrEmpty()) {
            textViewObjectDescription.text = mapObjectDescription
            Linkify.addLinks(textViewObjectDescription, Linkify.ALL)
            textViewObjectDescription.visibility = View.VISIBLE
        } else {
            textViewObjectDescription.setText(R.string.map_object_empty_description)
            textViewObjectDescription.visibility = View.GONE
        }
    }

    /**
     * Restore the last saved map position.
     */
    private fun restoreMapPosition() {
        // A stored zoom of -1 means no zoom level was saved, so only the position is restored.
        // clearSelection runs afterwards either way, which sends the new area to the server and
        // reloads the markers.
        val storedPosition = AppPreferences.getMapPosition(this)
        val storedZoom = AppPreferences.getMapZoomLevel(this)
        if (storedPosition != null && storedZoom == -1f) {
            mapFragment?.moveCameraTo(storedPosition)
        } else if (storedPosition != null && storedZoom != -1f) {
            mapFragment?.moveCameraWithZoom(
                storedPosition,
                storedZoom,
                true
            )
        }

        clearSelection()
    }

    /**
     * Stores the mode in the companion object, which every instance of the activity shares, then
     * passes it to the map fragment.
     */
    private fun setFollowMode(followMode: LocationFollowMode) {
        MainActivity.followMode = followMode
        mapFragment?.setTrackingMode(followMode)
    }

    /**
     * Adjust the height of the MapObject view, so that only the header and the content is displayed.
     */
    private fun adjustMapObjectView(latitude: Double, longitude: Double, animated: Boolean) {
        // Works out the panel height needed to show the header, the title and the content without
        // scrolling, capped by mapLayoutHeight. The content and the title are measured at the
        // panel's current width.
        val scrollViewMapObjectContent = (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
            R.id.scrollViewMapObjectContent
        )
        val objectHeader = (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
            R.id.frameLayoutObjectHeader
        )
        val widthSpec =
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        // Das scrollViewMapObjectContent view messen.
        scrollViewMapObjectContent.measure(
            View.MeasureSpec
                .makeMeasureSpec((findViewById<View>(R.id.mapObjectView) as RelativeLayout).measuredWidth, View.MeasureSpec.EXACTLY), widthSpec
        )
        val textViewObjectTitle = (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(R.id.textViewObjectTitle) as TextView
        textViewObjectTitle.measure(
            View.MeasureSpec
                .makeMeasureSpec(
                    (findViewById<View>(R.id.mapObjectView) as RelativeLayout).measuredWidth,
                    View.MeasureSpec.EXACTLY
                ),
            widthSpec
        )
        // Das Höhe des Titls messen.
        var titleHeight = textViewObjectTitle.measuredHeight
        // Subtracts the rendered text height (line count times text size) from the measured title
        // height, so that only the title's padding and extra spacing are added. Example: 120 px
        // measured, 2 lines, 40 px text size gives 40 px.
        if (textViewObjectTitle.lineCount >= 1) {
            titleHeight =
                titleHeight - (textViewObjectTitle.lineCount * textViewObjectTitle.textSize).toInt()
        }
        var maxMapObjectViewHeight =
            scrollViewMapObjectContent.measuredHeight + titleHeight
        maxMapObjectViewHeight += objectHeader.measuredHeight
        // Den Host Parent Bildschirm Höhe nehmen.
        var availableHeight = mapLayoutHeight
        // 0 bedeutet, dass das Layout noch nicht auf dem Bildschirm geladen wurde.
        if (maxMapObjectViewHeight == 0 || availableHeight == 0) {
            // A height of 0 means the views are not laid out yet. The work is retried once in the
            // next global layout pass and the listener then removes itself; pendingLayout lets a
            // server response finish the job in the meantime.
            pendingLayout = true
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        ActivityLogger.logInfo("onGlobalLayout called")
                        adjustMapObjectView(latitude, longitude, animated)
                        removeListener()
                    }

                    private fun removeListener() {
                        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).viewTreeObserver
                            .removeOnGlobalLayoutListener(this)
                    }
                })
        } else {
            pendingLayout = false
            // A panel smaller than the available space gets its content height plus 4 dp. Example:
            // content 300 + title 40 + header 60 = 400 px, which at density 2 becomes 408 px. A
            // larger panel fills the available height and its content scrolls.
            if (maxMapObjectViewHeight <= availableHeight) {
                availableHeight = maxMapObjectViewHeight + TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4f, resources
                        .displayMetrics
                ).toInt()
            }
            val objectViewLayoutParam =
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).layoutParams as RelativeLayout.LayoutParams
            resizeMapObjectView(
                latitude, longitude,
                objectViewLayoutParam.height, availableHeight, animated
            )
        }
    }

    /**
     * Updates the search result in the adapter and the SearchResultView
     *
     * @param item index of the item in the SearchResultAdapter
     * @param searchResultAdapter Adapter with search results
     * @param listViewSearchResult View which displays the search results
     * @param visible Mark / unmark the item as "ignored"
     */
    private fun setSearchItemVisibility(
        item: Int,
        searchResultAdapter: SearchResultAdapter,
        listViewSearchResult: ListView?,
        visible: Boolean
    ) {
        // Stores the visibility flag for the row's object and refreshes the list. When hidden
        // objects are not shown, a hidden row is removed from the adapter and its marker from the
        // map. The item is read before the removal, so the database update still knows its id.
        val showHiddenOperationObjects =
            AppPreferences.getShowHiddenOperationObjects(this)
        val operationItem = searchResultAdapter.getItem(item)
        operationItem?.isVisible = visible

        if (!showHiddenOperationObjects) {
            if (!visible) searchResultAdapter.remove(operationItem)
        }

        // if this was added, ignored or removed tell the adapter to refresh itself
        searchResultAdapter.notifyDataSetChanged()
        if (operationItem != null) {
            // store the visibility in the database
            val dao = MapObjectDao(this)
            dao.open()
            dao.setVisible(operationItem.id, visible)
            dao.clear()

            // deselect the item in the search result list
            listViewSearchResult?.clearChoices()

            mapFragment?.clearSelection()

            if (!showHiddenOperationObjects) {
                mapFragment?.removeItem(operationItem)
            }
        }
    }

    /**
     * Sets the search panel's layout height from searchViewHeight. The map padding is changed only
     * while the panel is visible, because a hidden panel must not take space from the map.
     */
    private fun updateSearchViewHeight() {
        val searchViewHeight = searchViewHeight
        val searchView = findViewById<RelativeLayout>(R.id.searchView)!!
        val params = searchView.layoutParams as RelativeLayout.LayoutParams
        params.height = searchViewHeight
        findViewById<RelativeLayout>(R.id.searchView).layoutParams = params
        findViewById<RelativeLayout>(R.id.searchView).invalidate()
        val searchView2 = findViewById<RelativeLayout>(R.id.searchView)
        if (searchView2.visibility == View.VISIBLE) {
            mapFragment?.setBottomPadding(searchViewHeight + mapZoom)
        }
    }

    /**
     * Send the location sync message.
     */
    private fun sendMapAreaToServer(projection: Projection) {
        // Without a bound sync service nothing is sent. Otherwise the last fix, the visible bounds
        // and the zoom level (13 when the fragment is missing) go to the service as a MapState.
        if (synchronisationService == null) {
            return
        }

        val state = MapState()
        state.geoLoc = toLocationData(locationTracker.lastLocation)

        val area = GeoBounds()
        area.northEastGeoLoc = toGeoLocation(projection.visibleRegion.latLngBounds.northeast)
        area.southWestGeoLoc = toGeoLocation(projection.visibleRegion.latLngBounds.southwest)
        state.geoArea = area
        state.zoomLevel = mapFragment?.currentZoom ?: 13f

        synchronisationService!!.onGeoChanged(state)
    }

    /**
     * Adds the rows that exist only for operations, the tag first and then the alarm time. It
     * returns how many rows were added: 0, 1 or 2. Other object types and null items add nothing.
     */
    private fun addOperationAttributes(item: OperationItem?, table: TableLayout): Int {
        var tableRowIndex = 0
        // only for Operation Datensatze
        if (item != null && item.objectType() === ObjectType.OPERATION_OBJECT) {
            if (item.ta != null && item.ta.isNotEmpty()) {
                val attribute = SysEntry()
                attribute.key = getString(R.string.operation_list_item_tag)
                val values = ArrayList<Any>()
                values.add(item.ta)

                val formattedText = FormattedText()
                // A single-placeholder format with the tag text as its only value. The tag row is
                // the same kind of FormattedText as the server's attributes and goes through the
                // same formatter.
                formattedText.format = "%1\$s"
                formattedText.values = values
                attribute.value = formattedText
                val row = createAttributeRow(item, 0, attribute)
                table.addView(
                    row,
                    TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                    )
                )
                tableRowIndex = 1
            }

            // add the alarm time rendered in the system date and time format
            if (item.a > 0) {
                // A positive alarm value is taken as epoch milliseconds and shown in the system
                // date and time format. Its row index follows the tag row when there is one.
                val alarmAttribute = SysEntry()
                alarmAttribute.key = getString(R.string.operation_list_item_alarm)
                val alarmValues = ArrayList<Any>()
                alarmValues.add(
                    StringFormatter.formatDateTime(
                        this,
                        Date(item.a)
                    )
                )

                val formattedAlarmTime = FormattedText()
                formattedAlarmTime.values = alarmValues
                formattedAlarmTime.format = "%1\$s"
                alarmAttribute.value = formattedAlarmTime
                val alarmRow = createAttributeRow(item, tableRowIndex, alarmAttribute)
                table.addView(
                    alarmRow,
                    TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                    )
                )
                tableRowIndex++ // inc the count of lines if we add a line
            }
        }

        return tableRowIndex
    }

    /**
     * Initializes the "follow my location" button.
     */
    private fun initMyLocationButton() {
        (findViewById<View>(R.id.myLocationButton) as FloatingActionButton).setOnClickListener {
            // Each tap moves on one follow state. The first recentres on the last fix; the second
            // follows continuously and keeps the screen on; the third returns to NONE through
            // moveToCurrentLocation. The else branch covers the null value the shared mode holds
            // before onCreate sets it.
            when (followMode) {
                LocationFollowMode.NONE -> {
                    setFollowMode(LocationFollowMode.FOLLOW_ONCE)
                    (findViewById<View>(R.id.myLocationButton) as FloatingActionButton).setImageResource(R.drawable.ic_my_location_blue_24dp)
                    mapFragment?.updateCameraFromLocation(locationTracker.lastLocation)
                }
                LocationFollowMode.FOLLOW_ONCE -> {
                    setFollowMode(LocationFollowMode.FOLLOW)
                    (findViewById<View>(R.id.myLocationButton) as FloatingActionButton).setImageResource(R.drawable.ic_explore_black_24dp)
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    mapFragment?.updateCameraFromLocation(locationTracker.lastLocation)
                }
                LocationFollowMode.FOLLOW -> {
                    moveToCurrentLocation()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Shows a description of the location tracking on top of the map.
     */
    private fun showLocationTrackingHint() {
        // Shows the tracking description after a 2000 ms delay. Only when the user completes it is
        // the preference set that hides it on later starts.
        val queue = FancyShowCaseQueue()
        val builder = FancyShowCaseView.Builder(this)
        builder.customView(R.layout.loc_tracking_description, null)
        builder.delay(2000)
        builder.enableAutoTextPosition()
        queue.add(builder.build())
        queue.setCompleteListener(object : OnCompleteListener {
            override fun onComplete() {
                AppPreferences.setShowedFeedFeature(baseContext, true)
            }
        })
        queue.show() // now show them
    }

    /**
     * The returned task cancels every notification this app has posted. It runs on the timer
     * thread 3000 ms after onResume.
     */
    private fun createNotificationTimerTask(): TimerTask {
        val mNotificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return object : TimerTask() {
            override fun run() {
                mNotificationManager.cancelAll()
            }
        }
    }

    /**
     * Shows the zoom and scale bars again. The padding returns to the bar height only when neither
     * panel is open, because an open panel sets its own padding.
     */
    private fun showMapControls() {
        (findViewById<View>(R.id.bottom_bar) as LinearLayout).visibility = View.VISIBLE
        (findViewById<View>(R.id.scaleBarView) as ScaleBarView).visibility = View.VISIBLE
        if ((findViewById<View>(R.id.searchView) as RelativeLayout).visibility != View.VISIBLE && (findViewById<View>(
                R.id.mapObjectView
            ) as RelativeLayout).visibility != View.VISIBLE
        ) {
            mapFragment?.setBottomPadding(mapZoom)
        }
    }

    /**
     * Converts a [LatLng] into a [GeoLocation]
     * @param latLng The LatLong position.
     *
     * @return A [GeoLocation]
     */
    private fun toGeoLocation(latLng: LatLng): GeoLocation {
        // The model stores longitude in x and latitude in y. Reading it back, callers build
        // LatLng(y, x).
        val geoLocation = GeoLocation()
        geoLocation.x = latLng.longitude
        geoLocation.y = latLng.latitude
        return geoLocation
    }

    /**
     * Shows the object filter dialog.
     */
    private fun showVolumeDialog() {
        // Opens ObjectTypeFilterDialog. Its result comes back through onObjectFiltersChanged.
        ObjectTypeFilterDialog().show(supportFragmentManager, null)
    }

    /**
     * Checks, if the overlay permission is granted.
     */
    private fun checkOverlayPermission() {
        // Below Android M the permission does not exist and nothing changes. Without overlay
        // permission, the invitation and the immediate-navigation preferences are turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        if (!Settings.canDrawOverlays(this)) {
            AppPreferences.setOpenInvitation(this, false)
            AppPreferences.setStartNavigationImmediately(this, false)
        }
    }

    /**
     * Load all objects from the database which fall into the active map region.
     */
    private fun loadMapObjectsInRegion() {
        // Returns early while the map has no fragment or projection. The visible bounds and the
        // zoom level are read on the main thread; the database query runs on a new thread and its
        // result is posted back to uiHandler.
        val fragment = mapFragment ?: return
        val projection = fragment.projection ?: return
        val mapZoom = mapFragment?.currentZoom ?: 13f
        // A copy of the filter list, so the worker thread never reads the list while the main
        // thread changes it.
        val filters = ArrayList(objectFilterList)

        // Go off the UI Thread
        Thread {
            // determine the active filters
            val activeFilters = ArrayList<Int>()
            for (type in ObjectType.values()) {
                // A type is queried only when its configured zoom threshold is below the current
                // zoom and the user has not excluded it. Example: threshold 14 and zoom 15
                // includes the type; at zoom 13 it is left out.
                if (AppPreferences.getMapZoomLevelForObjectType(this@MainActivity, type.name) < mapZoom && !filters.contains(
                        type
                    )
                ) {
                    activeFilters.add(type.ordinal)
                }
            }

            val dao = MapObjectDao(this@MainActivity)
            dao.open()
            val showHiddenOperationObjects =
                AppPreferences.getShowHiddenOperationObjects(this@MainActivity)
            val items = dao.findInArea(
                activeFilters,
                projection.visibleRegion.latLngBounds.northeast,
                projection.visibleRegion.latLngBounds.southwest,
                showHiddenOperationObjects
            )
            dao.clear()

            uiHandler.post {
                // An empty result resets the map items only when no target marker is set and the
                // fragment has no local items left. Every other case, including an empty result
                // with a target marker, goes to updateItems.
                if (items.isEmpty()) {
                    if (mapFragment?.targetMarker == null) {
                        val currentFragment = mapFragment
                        if (currentFragment != null) {
                            val markerItems = currentFragment.localItems
                            if (markerItems != null && markerItems.isEmpty()) {
                                mapFragment?.resetItems()
                                return@post
                            }
                        }
                    }
                }
                mapFragment?.updateItems(items)
            }
        }.start()
    }

    /**
     * Set the visibility of the search progress views.
     *
     * @param showDescription `true`, if description should be visible
     * @param showProgress `true`, if progress should be visible
     * @param showList `true`, if search results are visible
     */
    private fun setSearchProgressState(
        showDescription: Boolean,
        showProgress: Boolean,
        showList: Boolean
    ) {
        // Each flag switches one view between VISIBLE and INVISIBLE; INVISIBLE keeps its space,
        // unlike GONE. The panel height is then recomputed, since searchViewHeight depends on
        // which of these views is visible.
        val description =
            findViewById<View>(R.id.textViewSearchDescription) as TextView
        description.visibility = if (showDescription) View.VISIBLE else View.INVISIBLE
        val progressBar = findViewById<View>(R.id.progressBarSearch) as ProgressBar
        progressBar.visibility = if (showProgress) View.VISIBLE else View.INVISIBLE
        val list =
            findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView
        list.visibility = if (showList) View.VISIBLE else View.INVISIBLE

        // display a note that no results could be found
        if (showList && searchResultAdapter.isEmpty) {
            // A placeholder row with id -1 and the "no results" text is added when the list is
            // shown empty. Its negative id is below the id >= 0 check in setItemVisible, so it
            // never triggers a server request.
            val emptyItem = OperationItem()
            emptyItem.id = -1L
            emptyItem.ti = getString(R.string.search_result_empty)
            searchResultAdapter.add(emptyItem)
            searchResultAdapter.notifyDataSetChanged()
        }
        updateSearchViewHeight()
    }

    /**
     * Öffnet den Detail-Screen für das angegebene Einsatz.
     */
    private fun openOperationDetail(
        item: OperationItem,
        showFeed: Boolean,
        autoTag: Boolean
    ) {
        // Opens the operation detail screen, with the feed shown if showFeed is set. It then hides
        // the panel and centres the map on the operation, or shows a toast when its coordinates
        // are invalid.
        val intent = OperationDetailActivity.createIntent(this, item)
        intent.putExtra(OperationDetailActivity.EXTRA_SHOW_FEED, showFeed)
        startActivity(intent)
        hideMapObjectView(false)
        val location = item.l
        if (location.isValid) {
            mapFragment?.moveCameraWithZoom(
                LatLng(location.y, location.x),
                AppPreferences.getMapZoomLevelForObjects(this),
                false
            )
        } else {
            Toast.makeText(this, R.string.map_object_invalid_coords, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Returns -1 when the stored account id cannot be parsed as a long. fillSearchResults uses the
     * id to leave the user's own account out of the results.
     */
    private fun getAccountId(): Long {
        var id: Long = -1
        try {
            val stringId = AppPreferences.getAccountId(this)
            id = stringId.toLong()
        } catch (exception: NumberFormatException) {
            // NumberFormatException will typically be thrown when the string does not contain a parse-able long
        }

        return id
    }

    /**
     * Swipe action for "show": marks the row's object visible again in the database and in the
     * adapter.
     */
    private fun addSearchItem(
        item: Int,
        searchResultAdapter: SearchResultAdapter,
        listViewSearchResult: ListView
    ) {
        setSearchItemVisibility(item, searchResultAdapter, listViewSearchResult, true)
    }

    /**
     * Creates a table row for TableLayout Object in Map Object Details view.
     *
     * @param item The object the attribute belongs to.
     * @param position The row position starting 0 at the top
     * @param attribute The attribute to display.
     *
     * @return Returns a TableRow
     */
    private fun createAttributeRow(
        item: OperationItem?,
        position: Int,
        attribute: SysEntry
    ): TableRow {
        // Fills the key with a trailing ": " and the formatted value. Even positions get the
        // theme's surface colour and odd positions the gray separator colour, which is why callers
        // pass a running index.
        val result =
            View.inflate(this, R.layout.object_attribute_table_row, null) as TableRow
        (result.findViewById<View>(R.id.objectAttributeKey) as TextView).text =
            attribute.key + ": "
        (result.findViewById<View>(R.id.objectAttributeValue) as TextView).text =
            formatAttributeValue(attribute.value)
        if (position % 2 == 0) {
            result.setBackgroundColor(
                MaterialColors.getColor(
                    this,
                    R.attr.colorSurface,
                    -1
                )
            )
        } else {
            result.setBackgroundColor(resources.getColor(R.color.gray_separator))
        }
        return result
    }

    /**
     * Updates the search view description message with the current search state.
     */
    private fun updateSearchDescription() {
        // Decides what the search panel shows. It returns while both searches still run or while
        // the description is visible. After the deadline, an empty list with one search still
        // running shows progress; otherwise the list appears. Before the deadline, the list
        // appears only once both searches have finished.
        if (serverSearchRunning && geocodeRunning) {
            return
        }
        if ((findViewById<View>(R.id.textViewSearchDescription) as TextView).visibility == View.VISIBLE) {
            return
        }
        if (System.currentTimeMillis() >= searchDeadline) {
            if (!serverSearchRunning && !geocodeRunning) {
                setSearchProgressState(false, false, true)
            } else if (serverSearchRunning && geocodeRunning) {
                // nothing to do here, we'll wait until the end
            } else if (searchResultAdapter.isEmpty) {
                setSearchProgressState(false, true, false)
            } else {
                setSearchProgressState(false, false, true)
            }
        } else {
            if (!serverSearchRunning && !geocodeRunning) {
                setSearchProgressState(false, false, true)
            }
        }
    }

    /**
     * Shows a hidden search view.
     */
    private fun showSearchView() {
        // An empty query resets the panel to the description state before it is measured. The map
        // object panel is hidden without animation, and the padding is set ahead of the bottom-up
        // animation that reveals the search panel.
        val query = findViewById<SearchView>(R.id.searchViewQuery)
        if (query.query != null && query.query.isEmpty()) {
            setSearchProgressState(true, false, false)
        }
        updateSearchViewHeight()
        hideMapObjectView(false)
        mapFragment?.setBottomPadding(searchViewHeight + mapZoom)
        bottomUpAnimation!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                (findViewById<View>(R.id.searchView) as RelativeLayout).visibility =
                    View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
        })
        (findViewById<View>(R.id.searchView) as RelativeLayout).startAnimation(bottomUpAnimation)
    }

    /**
     * Formats geo coordinates as displayed by the application.
     *
     * @param longitude A valid longitude.
     * @param latitude A valid latitude
     *
     * @return The coordinates as a string.
     */
    private fun formatCoordinates(longitude: Double, latitude: Double): String {
        // Takes longitude first but prints latitude first. Both numbers use the drawer's precise
        // number format inside localized templates.
        val numberFormat: NumberFormat = NavigationDrawerFragment.preciseFormat
        val text = StringBuilder()
        text.append(
            String.format(
                getString(R.string.drawer_current_position_lat),
                numberFormat.format(latitude)
            )
        )
        text.append(", ")
        text.append(
            String.format(
                getString(R.string.drawer_current_position_long),
                numberFormat.format(longitude)
            )
        )

        return text.toString()
    }

    /**
     * Requests location updates once, if a location permission is granted.
     */
    @SuppressLint("MissingPermission")
    private fun requestLocationPermissionIfNeeded() {
        // Requests location updates once (passing false: fallback interval, high accuracy when
        // fine location is granted), and only when fine or coarse location is granted.
        if (needsLocationUpdate && (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        ) {
            requestLocationUpdates(false)
            needsLocationUpdate = false
        }
    }

    /**
     * Build a map position from the active map view.
     *
     * @return A [MapState] with the current map position.
     */
    private fun buildMapPositionRequest(): MapState? {
        // Returns null while the map has no fragment or projection, and searchServer then sends no
        // geo context. The contents match what sendMapAreaToServer sends.
        val fragment = mapFragment ?: return null
        val projection = fragment.projection ?: return null
        val result = MapState()
        result.geoLoc = toLocationData(locationTracker.lastLocation)
        val bounds = GeoBounds()
        bounds.northEastGeoLoc =
            toGeoLocation(projection.visibleRegion.latLngBounds.northeast)
        bounds.southWestGeoLoc =
            toGeoLocation(projection.visibleRegion.latLngBounds.southwest)
        result.geoArea = bounds
        result.zoomLevel = mapFragment?.currentZoom ?: 13f

        return result
    }

    /**
     * Performs an asynchronous search on the server and the geocoder.
     *
     * @param query The search query.
     */
    private fun performSearch(query: String) {
        // Clears the old results and selection and shows progress before starting the server
        // search and the geocoder lookup in parallel. After 5000 ms updateSearchDescription runs
        // once, so partial results can appear if one side is slow.
        searchResultAdapter.clear()
        searchResultAdapter.notifyDataSetChanged()
        (findViewById<View>(R.id.listViewSearchResult) as SwipeMenuListView).clearChoices()
        mapFragment?.clearSelection()
        updateSearchViewHeight()
        setSearchProgressState(false, true, false)
        geocodeRunning = true
        // geocodeRunning is set here, while searchServer sets serverSearchRunning itself. Both are
        // true before either result can arrive.
        searchServer(buildMapPositionRequest(), query)
        val geocodeTask = GeocodeTask()
        PerformanceLogger.startTimer(geocodeTask.toString())
        geocodeTask.execute(query)
        val searchTimeout = 5000L
        searchDeadline = System.currentTimeMillis() + searchTimeout
        uiHandler.postDelayed({ updateSearchDescription() }, searchTimeout)
    }

    /**
     * Converts Location in LocationData.
     *
     * @param l a [Location]
     */
    private fun toLocationData(l: Location?): GeoLocation? {
        // Copies the fix field by field. c is set to the current time at conversion, unlike t,
        // which is the time of the fix, and v is always true.
        if (l == null) return null

        val data = GeoLocation()
        data.t = l.time
        data.x = l.longitude
        data.y = l.latitude
        data.z = l.altitude
        data.a = l.accuracy
        data.s = l.speed
        data.b = l.bearing
        data.p = l.provider
        data.c = System.currentTimeMillis()
        data.v = true
        return data
    }

    private fun showMapSettingsIfNeeded() {
        // Only when a network connection exists: asks StartupSync to resend responses that are
        // still pending.
        if (!AppUtils.isNetworkConnected(this)) {
            return
        }

        StartupSync.instance.resendPendingResponses(this)
    }

    /**
     * Computed anew on each read from the main layout by SearchLayoutMeasurer. It is the largest
     * height the map object panel may take.
     */
    private val mapLayoutHeight: Int
        get() {
            return SearchLayoutMeasurer.computeMaxListHeight(this, findViewById<RelativeLayout>(R.id.mainLayout))
        }

    /**
     * Only with a network connection, and only if the last settings upload failed: uploads the
     * local settings again.
     */
    private fun handleSettingsChange(context: Context) {
        if (!AppUtils.isNetworkConnected(this)) {
            return
        }

        // Once we have a connection, check if there is a pending settings upload from last time
        val settingsSyncFailed = AppPreferences.getSettingsSyncFailed(this)
        if (settingsSyncFailed) {
            StartupSync.instance.uploadLocalSettings(context)
        }
    }

    private fun createFrontSwipeMenu(): SwipeMenuItem {
        return createSwipeMenuCreator(false)
    }

    /**
     * Toggles the volume mode.
     */
    private fun toggleVolumeMode() {
        // Steps through three values: mute_volume, then ringtone_volume, then custom_volume, then
        // mute_volume again. Any other stored value also becomes mute_volume.
        val mode = AppPreferences.getNotificationSoundVolume(this)
        val newMode =
            if (mode == "mute_volume") "ringtone_volume" else if (mode == "ringtone_volume") "custom_volume" else "mute_volume"
        AppPreferences.setNotificationSoundVolume(this, newMode)
        updateVolumeMenuItem()
    }

    private fun createBackSwipeMenu(): SwipeMenuItem {
        return createSwipeMenuCreator(true)
    }

    /**
     * Unbinds the synchronisation service, if it is still bound.
     */
    private fun unbindSynchronisationService() {
        // The connection field is cleared after unbinding, so logout and onDestroy may both call
        // this without unbinding twice.
        synchronized(this) {
            val connection = synchronisationConnection
            if (connection != null) {
                unbindService(connection)
                synchronisationConnection = null
            }
        }
    }

    /**
     * Creates a swipe menu item for the search result.
     *
     * @param show The mode. `true´ enables the "show" mode. `false` enables the "hide" mode.
     */
    private fun createSwipeMenuCreator(show: Boolean): SwipeMenuItem {
        // Builds the one swipe action of a row: the show icon if show is true, the hide icon
        // otherwise. The title size is 12 sp converted to pixels for the current display.
        val removeItem = SwipeMenuItem(applicationContext)
        removeItem.setBackground(R.color.lightGray)
        if (show) {
            removeItem.setIcon(R.drawable.ic_action_show)
        } else {
            removeItem.setIcon(R.drawable.ic_action_hide)
        }
        removeItem.setTitleSize(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics
            ).toInt()
        )
        removeItem.setTitleColor(-1)
        return removeItem
    }

    private fun unregisterActionReceiver() {
        try {
            // Unregisters searchReceiver only, not connectivityReceiver. An
            // IllegalArgumentException, which the platform throws for a receiver that is not
            // registered, is logged and ignored.
            unregisterReceiver(searchReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Determines the height of the search view.
     */
    private val searchViewHeight: Int
        get() {
            // Starts from the panel height SearchLayoutMeasurer computes and adds the measured
            // height of the description or, if that is hidden, of the progress bar. Both are
            // measured at the main layout's full width.
            val panelHeight = SearchLayoutMeasurer.computeSearchPanelHeight(
                this,
                findViewById<RelativeLayout>(R.id.mainLayout),
                findViewById<SwipeMenuListView>(R.id.listViewSearchResult),
                findViewById<SearchView>(R.id.searchViewQuery),
                findViewById<ImageView>(R.id.imageViewSearchClose)
            )
            val searchDescription = findViewById<View>(R.id.textViewSearchDescription) as TextView
            return if (searchDescription.visibility == View.VISIBLE) {
                val heightSpec = View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED)
                val widthSpec = View.MeasureSpec.makeMeasureSpec(
                    findViewById<RelativeLayout>(R.id.mainLayout).width,
                    View.MeasureSpec.EXACTLY)

                findViewById<TextView>(R.id.textViewSearchDescription).measure(widthSpec, heightSpec)
                panelHeight + findViewById<TextView>(R.id.textViewSearchDescription).measuredHeight
            } else if ((findViewById<View>(R.id.progressBarSearch) as ProgressBar).visibility == View.VISIBLE) {
                val heightSpec = View.MeasureSpec.makeMeasureSpec(
                    0, View.MeasureSpec.UNSPECIFIED)
                val widthSpec = View.MeasureSpec.makeMeasureSpec(
                    findViewById<RelativeLayout>(R.id.mainLayout).width,
                    View.MeasureSpec.EXACTLY)

                findViewById<ProgressBar>(R.id.progressBarSearch).measure(widthSpec, heightSpec)
                panelHeight + findViewById<ProgressBar>(R.id.progressBarSearch).measuredHeight
            } else {
                panelHeight
            }
        }

    /**
     * The location item is visible only while LocationTrackingService runs, and enabled only when
     * location transmission is enabled. After the first fix, accuracyText is set and the receiving
     * icon replaces the enabled icon.
     */
    private fun updateLocationMenuItem() {
        val menu = this.menu ?: return
        val menuItem = menu.findItem(R.id.action_location_transmission)
        if (menuItem != null) {
            menuItem.isEnabled = AppPreferences.getLocationTransmissionEnabled(this)

            if (LocationTrackingService.isRunning(this)) {
                menuItem.isVisible = true
                if (accuracyText == null) {
                    menuItem.setIcon(R.drawable.ic_action_location_transmission_enabled)
                    menuItem.setTitle(R.string.action_location_transmission_enabled)
                } else {
                    menuItem.setIcon(R.drawable.ic_action_location_accuracy_receiving)
                    menuItem.setTitle(R.string.action_location_transmission_enabled)
                }
            } else {
                menuItem.isVisible = false
            }
        }
    }

    /**
     * Handles the Extras of the given intent.
     *
     * @param intent An [Intent]
     * @param ignoreFollowMapFlag `true` if the stored map position should be restored when the map was not moved.
     */
    private fun handleIntentExtras(intent: Intent, ignoreFollowMapFlag: Boolean) {
        // first check if we have all necessary tokens to show more than the login dialogue
        val authToken = AppPreferences.getAuthToken(this)
        // Nothing is handled until both an auth token and a refresh token are stored. Onboarding
        // covers the case where either is missing.
        if (authToken.isEmpty()) return
        val refreshToken = AppPreferences.getRefreshToken(this)
        if (refreshToken.isEmpty()) return

        // An operation notification carries objectID. A negative id stops processing; an operation
        // that is missing locally or has no location only closes the panel.
        if (intent.getBooleanExtra("notificationArrived", false)) {
            // we received a new operation notification, show the operation page
            val objectId = intent.getLongExtra("objectID", -1L)
            ActivityLogger.logInfo("new operation notification intent arrived: " + objectId)

            // when no object id is given there is no point in trying to continue
            if (objectId < 0) return

            val dao = MapObjectDao(this)
            dao.open()
            val item = dao.getOperation(objectId)
            dao.clear()
            var moved = false
            if (item == null || item.l == null) {
                hideMapObjectView(false)
            } else {
                var located = true
                val location = item.l
                // Valid coordinates centre the map on the operation. Invalid ones still open the
                // detail screen but count as not moved, so the stored map position can be restored
                // below.
                if (location.isValid) {
                    mapFragment?.moveCameraWithZoom(
                        LatLng(location.y, location.x),
                        AppPreferences.getMapZoomLevelForObjects(this),
                        false
                    )
                } else {
                    located = false
                }
                // isFeedEntry chooses whether the detail screen opens on the feed, and naviStart
                // additionally starts navigation to the operation.
                openOperationDetail(
                    item,
                    intent.getBooleanExtra("isFeedEntry", false),
                    intent.getBooleanExtra("bringToFront", false)
                )
                if (intent.getBooleanExtra("naviStart", false)) {
                    NavigationLauncher.navigate(this, item)
                }
                moved = located
            }
            // Restores the saved map position only on the path from onMapLoaded, and only when the
            // notification did not move the camera.
            if (!moved && ignoreFollowMapFlag) {
                restoreMapPosition()
            }
        } else if (intent.hasExtra("infoTitle") && intent.hasExtra("infoText")) {
            // we received an information message, show the information
            val messageDialog = AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(intent.getStringExtra("infoTitle"))
                .setMessage(intent.getStringExtra("infoText"))
                .setNegativeButton(R.string.ok_label, null)

            // An infoLink adds a second button that opens the link with ACTION_VIEW. Without it,
            // the dialog has only the OK button.
            if (intent.hasExtra("infoLink")) {
                messageDialog.setPositiveButton(
                    R.string.info_dialog_more_button_text
                ) { _, _ ->
                    val goTo = Intent(Intent.ACTION_VIEW)
                    goTo.data = Uri.parse(intent.getStringExtra("infoLink"))
                    startActivity(goTo)
                }
            }

            messageDialog.show()
        }
    }

    private fun updateLocationMenuItemState() {
        updateLocationMenuItem()
    }

    /**
     * Resets the map object details
     */
    private fun clearMapObjectDetails() {
        // Clears the description and shows the attribute placeholder used while loading. Errors
        // while finding the views are logged, so a failed request cannot crash the screen.
        try {
            // reset details
            val description =
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
                    R.id.textViewObjectDescription
                )
            setMapObjectDescription(null, description as TextView)

            // reset attributes
            val attributesView =
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
                    R.id.textViewAttributeTable
                )
            addAttributesTo(null, attributesView as TableLayout, true)

            // reset attachments
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(R.id.progressBarAttachments).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the server search result, if it still belongs to the query in the search view.
     * @param query The query the result belongs to.
     * @param result The server result, or `null` to search the local cache.
     */
    private fun handleSearchResult(query: String, result: ObjectBatch?) {
        // Applies a result only while the search panel is open and the trimmed text in the box
        // equals the query of that result. A search the user has already replaced is dropped.
        val currentQuery = findViewById<SearchView>(R.id.searchViewQuery).query.toString()
        if ((findViewById<View>(R.id.searchView) as RelativeLayout).visibility == View.VISIBLE) {
            if (currentQuery.trim { it <= ' ' } == query) {
                serverSearchRunning = false
                fillSearchResults(result, query)
                updateSearchDescription()
            }
        }
    }

    /**
     * Fills the search result adapter with items from the result
     * or with a local search if there is no result.
     * @param result ObjectBatch to be shown
     * @param query Query string for a local search in cache
     */
    private fun fillSearchResults(result: ObjectBatch?, query: String) {
        // A null result searches the local database instead, which respects the hidden-objects
        // setting. A server result skips the user's own account and takes visibility and response
        // state from known local operations.
        val showHiddenOperationObjects = AppPreferences.getShowHiddenOperationObjects(this)
        if (result == null) {
            // load items from the database as we seem to be offline
            val dao = MapObjectDao(
                this@MainActivity
            )
            dao.open()
            val cached = dao.searchOperations(query, showHiddenOperationObjects)
            dao.clear()

            searchResultAdapter.addAll(cached)
            searchResultAdapter.notifyDataSetChanged()
        } else {
            val accountId = getAccountId()
            val filteredItems = ArrayList<OperationItem>()
            val dao =
                MapObjectDao(this@MainActivity)
            dao.open()

            // skip the own account and apply the visibility filter based on database
            for (item in result.objects) {
                // Compares object ids with the account id from getAccountId, so the user's own
                // entry is left out of the results.
                if (item.id == accountId) {
                    continue
                }

                if (item.objectType() === ObjectType.OPERATION_OBJECT) {
                    // check the state in the database
                    val existing = dao.getOperation(item.id)

                    if (existing != null) {
                        item.isVisible = existing.isVisible
                        item.responseState = existing.responseState
                    } else {
                        item.isVisible = true
                    }

                    // Only add if not hidden - if hidden ops should be shown, add it also.
                    if (showHiddenOperationObjects) {
                        filteredItems.add(item)
                    } else {
                        // Only add item if item is visible
                        if (item.isVisible) filteredItems.add(item)
                    }
                } else {
                    item.isVisible = true
                    filteredItems.add(item)
                }
            }

            dao.clear()

            searchResultAdapter.addAll(filteredItems)
            searchResultAdapter.notifyDataSetChanged()
        }
    }

    private fun refreshTitle() {
        val st = AppPreferences.getOrgName(this)
        title = st
    }

    /**
     * Gets the height of the action bar.
     *
     * @return An integer.
     */
    override fun getMapZoom(): Int {
            // Returns the theme's action bar height in pixels, or 0 if the theme does not define
            // one. The activity uses it as the height of the zoom bar and as the base bottom
            // padding of the map.
            val typedValue = TypedValue()
            return if (theme.resolveAttribute(
                    android.R.attr.actionBarSize,
                    typedValue,
                    true
                )
            ) {
                TypedValue.complexToDimensionPixelSize(
                    typedValue.data,
                    resources.displayMetrics
                )
            } else 0
        }

    /**
     * Each fix is passed to the map and the drawer, sets the accuracy text and refreshes the
     * location menu item.
     */
    override fun onLocation(location: Location) {
        mapFragment?.followLocation(location)

        navigationDrawer?.onLocationChanged(location)

        // Shows the accuracy with one decimal and locale-specific grouping, e.g. 12.34 becomes
        // "12.3m" in an English locale.
        accuracyText = String.format("%1\$,.1f", location.accuracy) + "m"

        updateLocationMenuItemState()

        // make sure the map is filled with data
        if (synchronisationService != null && mapFragment?.projection != null) {
            // The map area is sent from here only while the sync service reports that no location
            // has been sent yet, so the first fix fills the map with data.
            if (!synchronisationService!!.isLocationSent) {
                val projection = mapFragment!!.projection
                sendMapAreaToServer(projection)
            }
        }
    }

    /**
     * While the drawer is open, both panels, the zoom and scale bars and both floating buttons are
     * hidden. onDrawerClose brings the controls back but leaves the panels closed.
     */
    override fun onDrawerOpen() {
        this.hideMapObjectView(false)
        this.hideSearchView(false)

        hideBottomBar()

        // hide the floating buttons
        val actionButton =
            findViewById<View>(R.id.myLocationButton) as FloatingActionButton
        actionButton.visibility = View.GONE

        val mapTypeButton =
            findViewById<View>(R.id.mapTypeButton) as FloatingActionButton
        mapTypeButton.visibility = View.GONE
    }

    /**
     * Entry point for map marker selection. It loads the object's details from the server.
     */
    override fun selectItem(item: OperationItem) {
        requestMapObjectDetails(item)
    }

    /**
     * This is called when the drawer is closed by the user.
     */
    override fun onDrawerClose() {
        // Brings back the bars and both floating buttons. showMapControls resets the padding only
        // when no panel is open.
        showMapControls()

        // show the floating buttons again
        val actionButton =
            findViewById<View>(R.id.myLocationButton) as FloatingActionButton
        actionButton.visibility = View.VISIBLE

        val mapTypeButton =
            findViewById<View>(R.id.mapTypeButton) as FloatingActionButton
        mapTypeButton.visibility = View.VISIBLE
    }

    /**
     * Applies the new cluster size and map type, replaces the excluded types, then sends the map
     * area and reloads the markers. If the map has no projection yet, only the settings and the
     * list are updated.
     */
    override fun onObjectFiltersChanged(objectFilters: ArrayList<ObjectType>) {
        mapFragment?.setMinClusterSize(AppPreferences.getMapMinClusterSize(this))
        mapFragment?.setMapType(AppPreferences.getMapType(this))
        objectFilterList.clear()
        objectFilterList.addAll(objectFilters)
        val projection = mapFragment?.projection
        if (projection != null) {
            sendMapAreaToServer(projection)
            loadMapObjectsInRegion()
        }
    }

    /**
     * Updates the scale bar from the fragment's meters per inch, sends the visible area to the
     * server and reloads the region's markers. Does nothing while the map has no projection.
     */
    override fun clearSelection() {
        val fragment = mapFragment ?: return
        val projection = fragment.projection ?: return

        // update the scale display
        val scaleMeters = mapFragment?.scaleMeters
        if (scaleMeters != null) {
            (findViewById<View>(R.id.scaleBarView) as ScaleBarView).setxMetersPerInch(scaleMeters)
        }
        (findViewById<View>(R.id.scaleBarView) as ScaleBarView).invalidate()
        sendMapAreaToServer(projection)
        loadMapObjectsInRegion()
    }

    /**
     * Stops follow mode and closes the search panel before showing the item. Operations and POIs
     * open their own detail screens, and every other type shows its details in the map object
     * panel.
     */
    override fun setItemVisible(
        item: OperationItem,
        shouldDeselectObject: Boolean
    ) {
        moveToCurrentLocation()
        this.hideSearchView(false)

        mapFragment?.showSelectedMarker(item)
        val titleView = (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<TextView>(R.id.textViewObjectTitle)
        titleView.text = item.ti
        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<ImageView>(R.id.imageViewObjectIcon)
            .setImageResource(MarkerIcons.getIconResource(item.objectType()))
        (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<TextView>(R.id.textViewObjectType)
            .setText(MarkerIcons.getLabelResource(item.objectType()))

        val textViewObjectDescription =
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<TextView>(R.id.textViewObjectDescription)
        setMapObjectDescription(item, textViewObjectDescription)
        Linkify.addLinks(
            textViewObjectDescription, Linkify.ALL
        )
        val objectType = item.objectType()

        // check for operation item and open detail view instead
        if (objectType === ObjectType.OPERATION_OBJECT) {
            // Operations open OperationDetailActivity instead of the in-map panel. The map still
            // centres on them so the camera is in place when the user returns.
            startActivity(OperationDetailActivity.createIntent(this@MainActivity, item))
            hideMapObjectView(false)
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

            val location = item.l
            if (location.isValid) {
                mapFragment?.moveCameraWithZoom(
                    LatLng(location.y, location.x),
                    AppPreferences.getMapZoomLevelForObjects(this@MainActivity),
                    false
                )
            } else {
                Toast.makeText(this, R.string.map_object_invalid_coords, Toast.LENGTH_SHORT).show()
            }
        } else if (item.objectType() === ObjectType.POI) {
            // POIs open ObjectDetailActivity with their id in EXTRA_OBJECT_ID and get the same
            // centring or invalid-coordinates toast as operations.
            val objectDetailIntent = Intent(this, ObjectDetailActivity::class.java)
            objectDetailIntent.putExtra("EXTRA_OBJECT_ID", item.id)
            startActivity(objectDetailIntent)

            hideMapObjectView(false)
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

            val location = item.l
            if (location.isValid) {
                mapFragment?.moveCameraWithZoom(
                    LatLng(location.y, location.x),
                    AppPreferences.getMapZoomLevelForObjects(this@MainActivity),
                    false
                )
            } else {
                Toast.makeText(this, R.string.map_object_invalid_coords, Toast.LENGTH_SHORT).show()
            }
        } else {
            (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(R.id.linearLayoutViewMapObjectContentResponseState).visibility = View.GONE
            // All remaining types fill the attribute table without the loading placeholder. Search
            // results hide the detail section, and other types show it with the attachment spinner
            // running.
            addAttributesTo(item, (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<TableLayout>(R.id.textViewAttributeTable), false)
            val objectDetailView =
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
                    R.id.mapObjectDetailView
                ) as LinearLayout
            if (item.objectType() === ObjectType.SEARCH_RESULT) {
                objectDetailView.visibility = View.GONE
            } else {
                objectDetailView.visibility = View.VISIBLE
                val param = objectDetailView.layoutParams as ViewGroup.MarginLayoutParams
                // The margin of the detail section sits below the content for operations and above
                // it for every other type; both use the same dimension.
                if (item.objectType() === ObjectType.OPERATION_OBJECT) {
                    param.topMargin = 0
                    val marginBottomInDp = resources
                        .getDimension(R.dimen.map_object_popup_entry_margin).toInt()
                    param.bottomMargin = marginBottomInDp
                } else {
                    val marginTopInDp = resources
                        .getDimension(R.dimen.map_object_popup_entry_margin).toInt()
                    param.topMargin = marginTopInDp
                    param.bottomMargin = 0
                }
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(R.id.progressBarAttachments).visibility = View.VISIBLE
            }

            val mapPosition = item.l
            // The panel animates in only when shouldDeselectObject is false.
            adjustMapObjectView(mapPosition.y, mapPosition.x, !shouldDeselectObject)
            // Only non-negative ids are fetched from the server. Geocoder results (ids from -1000
            // down) and the empty placeholder (-1) are skipped.
            if (item.id >= 0) {
                // Request full dataset from the server
                requestMapObjectDetails(item)
            }
        }
    }

    /**
     * Returns null without fine or coarse location permission, even if the tracker has a fix.
     */
    override fun getCurrentLocation(): Location? {
        var current: Location? = null
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            current = locationTracker.lastLocation
        }
        return current
    }

    /**
     * Called when the user clicks on an item in the Navigation drawer.
     */
    override fun onDrawerItemSelected(identifier: String?) {
        // ignore null values
        if (identifier == null) {
            return
        }

        // Tags are compared without regard to case. The three position entries only display
        // values. Object type names toggle map filters, and any other unmatched tag is ignored.
        if (identifier.equals(NavigationDrawerFragment.DrawerItemTag.LATITUDE.name, ignoreCase = true)
            || identifier.equals(NavigationDrawerFragment.DrawerItemTag.LONGITUDE.name, ignoreCase = true)
            || identifier.equals(
                NavigationDrawerFragment.DrawerItemTag.ACCURACY.name,
                ignoreCase = true
            )
        ) {
            // these items are read only, no action is required
        } else if (identifier.equals(NavigationDrawerFragment.DrawerItemTag.CONTACT_LIST.name, ignoreCase = true)) {
            val intent = Intent(this, ContactListActivity::class.java)
            startActivity(intent)
        } else if (identifier.equals(NavigationDrawerFragment.DrawerItemTag.OPERATION_LIST.name, ignoreCase = true)) {
            onOperationListClicked(null)
        } else if (identifier.equals(NavigationDrawerFragment.DrawerItemTag.SEARCH.name, ignoreCase = true)) {
            onSearchClicked(null)
        } else if (identifier.equals(NavigationDrawerFragment.DrawerItemTag.SETTINGS.name, ignoreCase = true)) {
            // handle starting settings screen
            val intent = Intent(applicationContext, SettingsActivity::class.java)
            intent.putExtra("change", "nothing")
            startActivity(intent)

            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
        } else if (isObjectFilterType(identifier)) {
            // handle editing of object filters
            synchronized(MainActivity::class.java) {
                // Toggles the type in the excluded list and stores the list without brackets.
                // Example: [OPERATION_OBJECT, POI] is saved as "OPERATION_OBJECT, POI", which
                // onCreate splits on commas and trims.
                if (objectFilterList.contains(ObjectType.valueOf(identifier))) {
                    objectFilterList.remove(ObjectType.valueOf(identifier))
                } else {
                    objectFilterList.add(ObjectType.valueOf(identifier))
                }
                val shownState = objectFilterList.toString()
                AppPreferences.setMapObjectFilters(this, shownState.replace("[", "").replace("]", ""))
            }
        }
    }

    /**
     * Stops following instead of moving the camera: clears the keep-screen-on flag, sets follow
     * mode to NONE and restores the default button icon.
     */
    override fun moveToCurrentLocation() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setFollowMode(LocationFollowMode.NONE)
        (findViewById<View>(R.id.myLocationButton) as FloatingActionButton).setImageResource(
            R.drawable.ic_my_location_24dp
        )
    }

    /**
     * A tap on the map closes whichever panel is open, the object panel before the search panel.
     * Only a tap with both closed shows a point-of-interest panel for the tapped position.
     */
    override fun moveCamera(target: LatLng) {
        moveToCurrentLocation()
        if ((findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility == View.VISIBLE) {
            hideMapObjectView(true)
        } else if ((findViewById<View>(R.id.searchView) as RelativeLayout).visibility == View.VISIBLE) {
            hideSearchView(true)
        } else {
            showPoiMapObject(target)
        }
    }

    /**
     * Back closes the drawer first, then the map object panel, then the search panel, and only
     * then leaves the activity. A panel whose animation is still running does not take the back
     * press.
     */
    override fun onBackPressed() {
        val drawer = navigationDrawer
        if (drawer != null && drawer.isDrawerOpen) {
            navigationDrawer?.closeDrawer()
        } else {
            val mapObjectView = findViewById<View>(R.id.mapObjectView) as RelativeLayout
            if (mapObjectView.visibility == View.VISIBLE && mapObjectView.animation == null) {
                hideMapObjectView(true)
                return
            }
            val searchView = findViewById<View>(R.id.searchView) as RelativeLayout
            if (searchView.visibility == View.VISIBLE && searchView.animation == null) {
                hideSearchView(true)
                mapFragment?.clearSelection()
                return
            }
            super.onBackPressed()
        }
    }

    /**
     * clearSelection runs at once. Panel heights are recomputed 100 ms later through uiHandler, so
     * the new configuration's layout is measured first.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        clearSelection()
        if ((findViewById<View>(R.id.mapObjectView) as RelativeLayout).visibility == View.VISIBLE) {
            uiHandler.postDelayed({
                val scrollViewContent = (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
                    R.id.scrollViewMapObjectContent
                )
                val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                scrollViewContent.measure(
                    View.MeasureSpec.makeMeasureSpec((findViewById<View>(R.id.mapObjectView) as RelativeLayout).measuredWidth, View.MeasureSpec.EXACTLY),
                    heightSpec
                )
                // Caps the panel at mapLayoutHeight; content that fits gets its height plus 4 dp.
                // This matches the rule in adjustMapObjectView, but the header and title heights
                // are not added here.
                val newHeight = if (scrollViewContent.measuredHeight > mapLayoutHeight) {
                    mapLayoutHeight
                } else {
                    scrollViewContent.measuredHeight + TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics
                    ).toInt()
                }
                val params = (findViewById<View>(R.id.mapObjectView) as RelativeLayout).layoutParams as RelativeLayout.LayoutParams
                params.height = newHeight
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).layoutParams = params
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).invalidate()
                mapFragment?.setBottomPadding(newHeight + mapZoom)
            }, 100)
        }
        if ((findViewById<View>(R.id.searchView) as RelativeLayout).visibility == View.VISIBLE) {
            uiHandler.postDelayed({ updateSearchViewHeight() }, 100)
        }
    }

    /**
     * Called when the user clicks the Contacts list button
     */
    fun onContactsListClicked(view: View?) {
        val intent = Intent(applicationContext, ContactListActivity::class.java)
        // Start the activity
        startActivity(intent)
        overridePendingTransition(R.anim.bottom_up, R.anim.no_change)
    }

    /**
     * The order matters: the layout is set before any view lookup, the tracker is created before
     * updates are requested, and onboarding starts at the end when tokens are missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the preference for bringing the app to the front is set, the screen may turn on and
        // show above the lock screen, through the newer API where available and through window
        // flags otherwise.
        if (AppPreferences.getPushNotificationBringAppToFront(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setTurnScreenOn(true)
                setShowWhenLocked(true)
                val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
                keyguardManager?.requestDismissKeyguard(this, null)
            } else {
                val window = window
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
        }

        FirebaseMessaging.getInstance().subscribeToTopic("Info")
        // A null bundle marks a new launch. A recreated activity skips the notification handling
        // in onMapLoaded.
        freshStart = savedInstanceState == null

        setContentView(R.layout.activity_main)
        ActivityLogger.logInfo("onCreate")

        // Das Navigation Drawer hinzufügen.
        initNavigationDrawer()
        checkLocationPermission()

        val bottom_bar = findViewById<View>(R.id.bottom_bar) as LinearLayout
        // The zoom bar takes the action bar height, the same value used as base padding for the
        // map.
        bottom_bar.layoutParams.height = mapZoom

        setFollowMode(LocationFollowMode.NONE)
        bottomUpAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_up)
        updateLocationMenuItemState()
        refreshVolumeMenuItem()

        // load filters from app preferences
        val shownState = AppPreferences.getMapObjectFilters(this)
        // Reads the comma-separated excluded types written by onDrawerItemSelected. Empty entries
        // are skipped and the rest are trimmed, and each entry must be an exact ObjectType name
        // for valueOf.
        val values = shownState.split(",".toRegex()).toTypedArray()
        for (value in values) {
            if (value.isNotEmpty()) objectFilterList.add(
                ObjectType.valueOf(
                    value.trim { it <= ' ' }
                )
            )
        }

        // hide the contact button when contacts permission is removed
        if (!AppPreferences.getShowContactsPermission(this)) {
            (findViewById<View>(R.id.imageViewContactList) as ImageView).visibility = View.GONE
        }

        // check if the fragment exists
        if (mapFragment == null) {
            // The map fragment is added through the platform fragmentManager, while the drawer is
            // looked up through supportFragmentManager.
            mapFragment = EmergencyMapFragment.newInstance()
            fragmentManager.beginTransaction()
                .replace(R.id.container, mapFragment)
                .commit()
        }

        registerActionReceiver()

        // Bind to synchronisation service
        val synchronisationServiceIntent = Intent(this, SynchronisationService::class.java)
        // BIND_AUTO_CREATE creates the services if they are not running. The connections above
        // store the binders once binding completes.
        bindService(
            synchronisationServiceIntent, synchronisationConnection!!,
            BIND_AUTO_CREATE
        )

        // bind to socketService service
        val socketServiceIntent = Intent(
            this, SocketIOService::class
                .java
        )
        bindService(socketServiceIntent, socketConnection, BIND_AUTO_CREATE)

        // start location tracking if sharing the location is permitted
        val shareLocationPermitted = AppPreferences.getShareLocationPermitted(this)
        // Tracking starts here only with both sharing and transmission permitted, transmission
        // marked read-only, and the user type set to EXTENSIVE. Other cases depend on
        // LocationTrackingService.startIfPermitted elsewhere.
        if (shareLocationPermitted) {
            if (AppPreferences.getLocationTransmissionPermitted(this)) {
                if (AppPreferences.isLocationTransmissionReadOnly(this)
                    && AppPreferences.getLocationUserType(this) == DetailLevel.EXTENSIVE.name
                ) {
                    val locationTrackingService = Intent(applicationContext, LocationTrackingService::class.java)
                    locationTrackingService.action = "START_SERVICE"
                    LocationTrackingService.startServiceCompat(this, locationTrackingService)
                }
            }
        }

        initSearch()

        val migrated = AppPreferences.getMigratedAccount(this)
        if (migrated) {
            NotificationHelper.showMigrationNotification(this)
        }

        // initialisiere die location update manage
        locationTracker = LocationTracker(this)
        // Runs after the tracker is assigned, because requestLocationUpdates passes the tracker to
        // the fused location client.
        requestLocationPermissionIfNeeded()

        if (AppPreferences.getCanCreateOperations(this)) {
            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            val badgeLoader = BadgeVisibilityLoader(this)
            badgeLoader.setCountView(findViewById<View>(R.id.cart_badge) as TextView)
            // The badge loader gets a fixed loader id. initLoader reconnects to an existing loader
            // with that id or starts a new one.
            LoaderManager.getInstance(this).initLoader(43, Bundle.EMPTY, badgeLoader)
        } else { // hide the operation cart badge if the cart is not enabled

            (findViewById<View>(R.id.cart_badge) as TextView).visibility = View.GONE
        }

        (findViewById<View>(R.id.mapTypeButton) as FloatingActionButton).setOnClickListener {
            showVolumeDialog()
        }
        this.initMyLocationButton()
        applyDeviceSpecificSetup()

        // first check if we have all necessary tokens to show more than the login dialogue
        val authToken = AppPreferences.getAuthToken(this)
        var notAuthorized = authToken.isEmpty()
        if (!notAuthorized) notAuthorized = AppPreferences.getRefreshToken(this).isEmpty()
        // Missing tokens start onboarding in a fresh task and forward this intent's extras. The
        // new and clear-task flags replace the existing activity stack.
        if (notAuthorized) {
            // start the startup wizard
            val intent = Intent(baseContext, OnboardingActivity::class.java)
            // Clear all existing activities and start fresh.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtras(getIntent())
            startActivity(intent)
        }

        // Created last and registered in onResume. Each connectivity change retries a failed
        // settings upload and resends pending responses.
        searchReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                handleSettingsChange(context)

                showMapSettingsIfNeeded()
            }
        }
    }

    /**
     * The menu is stored before anything else. The first updateLocationMenuItem finds no item
     * until the menu is inflated; updateActionBar then updates it again. While the drawer is open,
     * the screen's items are not inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        updateLocationMenuItem()

        val drawer = navigationDrawer
        if (drawer != null && !drawer.isDrawerOpen) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing.
            menuInflater.inflate(R.menu.main, menu)
            val locationTransmissionMenuItem = menu.findItem(R.id.action_location_transmission)
            locationTransmissionMenuItem.isVisible = LocationTrackingService.isRunning(this)
            updateActionBar()
            return true
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Releases what onCreate set up: the action receiver, both service bindings, the timer and the
     * location updates.
     */
    override fun onDestroy() {
        super.onDestroy()

        ActivityLogger.logInfo("onDestroy")

        unregisterReceiver(connectivityReceiver)
        unbindSynchronisationService()
        unbindService(socketConnection)
        timer.cancel()

        val client = LocationServices.getFusedLocationProviderClient(this)

        client.removeLocationUpdates(locationTracker)
    }

    /**
     * Without a notification the saved map position is restored. Only on a new launch are the
     * intent's extras handled, with restoring allowed when the notification does not move the map.
     */
    override fun onMapLoaded() {
        val intent = intent
        // restore the map position if we were not opened by a notification
        if (!intent.getBooleanExtra("notificationArrived", false)) {
            restoreMapPosition()
        }
        if (freshStart) {
            ActivityLogger.logInfo("onMapLoaded")
            handleIntentExtras(intent, true)
        }
    }

    fun onMapObjectHeaderClicked(view: View?) {
        hideMapObjectView(true)
    }

    /**
     * Called when the user clicks 'Start navigation' in the Map Object Detail
     */
    fun onNavigationStartClicked(view: View?) {
        // location is either a selected object or the selected marker
        val selectedObject = mapFragment?.selectedObject
        // Navigation goes to the selected object, or else to the target marker placed by a map
        // tap. With neither, nothing happens.
        if (selectedObject != null) {
            startNavigationToObject(selectedObject)
        } else {
            val selectedMarker = mapFragment?.targetMarker
            if (selectedMarker != null) {
                val position = selectedMarker.position
                if (position != null) {
                    startNavigationToPoint(
                        position.latitude, position.longitude
                    )
                }
            }
        }
    }

    /**
     * An intent without action can carry notification extras; here no map position is restored
     * when it does not move the camera.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        newIntent.toString()

        ActivityLogger.logInfo("onNewIntent")
        if (newIntent.action == null) {
            handleIntentExtras(newIntent, false)
        }
        if (Intent.ACTION_SEARCH == newIntent.action) {
            var query = newIntent.getStringExtra(SearchManager.QUERY)
            if (query == null) query = ""
            val searchView = findViewById<View>(R.id.searchView) as RelativeLayout
            // A search intent is handled only while the search panel is open; a null query becomes
            // an empty string and is trimmed.
            if (searchView.visibility == View.VISIBLE) {
                performSearch(query.trim { it <= ' ' })
            }
        } else if (newIntent.action != null
            && "ACTION_MOVE_MAP" == newIntent.action
            && newIntent.hasExtra("EXTRA_MAP_POSITION")
        ) {
            // ACTION_MOVE_MAP with EXTRA_MAP_POSITION moves the camera to that LatLng at the
            // object zoom level.
            val target = newIntent.getParcelableExtra<LatLng>("EXTRA_MAP_POSITION")

            // Move the camera to the new location.
            mapFragment?.moveCameraWithZoom(target, AppPreferences.getMapZoomLevelForObjects(this), false)
        }
    }

    /**
     * Called when the user clicks the persistent operations list
     */
    fun onOperationListClicked(view: View?) {
        // build a map position from the current map position
        var mapPosition: MapPosition? = null
        // Passes the centre of the visible region and the current zoom to the operation list.
        // Without a fragment or projection, the extra is null.
        val fragment = mapFragment
        if (fragment != null) {
            val location: LatLng? = fragment.projection?.visibleRegion?.latLngBounds?.center
            val zoom = fragment.currentZoom
            if (location != null) {
                mapPosition = MapPosition(
                    location.latitude, location.longitude, zoom
                )
            }
        }

        val intent = Intent(this, OperationListActivity::class.java)
        // pass the current map location
        intent.putExtra("EXTRA_MAP_POSITION", mapPosition)

        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        // The settings item returns true and does nothing else. The volume item steps the volume
        // mode on.
        return if (id == R.id.action_settings) {
            true
        } else if (id == R.id.action_volume) {
            toggleVolumeMode()
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * Moves the socket service to background mode and replaces the timer. Unless finishing, after
     * the sync polling interval it requests location updates again if the socket is still
     * disconnected.
     */
    override fun onPause() {
        super.onPause()

        ActivityLogger.logInfo("onPause")

        if (socketService != null) {
            socketService!!.startBackground()
        }
        timer.cancel()
        timer = Timer()
        // needsLocationUpdate is reset before the request, so a later
        // requestLocationPermissionIfNeeded call can request updates again.
        if (!isFinishing) {
            // app is going to background, relax and go for lower updates.
            uiHandler.postDelayed({
                if (socketService != null) {
                    if (!socketService!!.isConnected) {
                        needsLocationUpdate = true
                        requestLocationUpdates(true)
                    }
                }
            }, AppPreferences.getSyncPollingIntervalMsec(this))
        }

        unregisterActionReceiver()
    }

    /**
     * Keeps the latest menu reference so that volume and location updates from other callbacks
     * reach the current items.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        this.menu = menu

        updateVolumeMenuItem()

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first grant result of request code 1222 is checked. Once granted, the tracker
        // starts, the map enables its location layer and the camera moves to the last known fix.
        if (requestCode == 1222 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissionIfNeeded()
            val fragment = mapFragment
            if (fragment != null) {
                // notify the fragment that location is available now
                fragment.updateMyLocationEnabled()
                updateLocationMenuItemState()
                h0()
                LocationTrackingService.startIfPermitted(this)
                // The fused client's lastLocation may deliver null; the result is passed to the
                // fragment as it comes.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {
                    val client = LocationServices.getFusedLocationProviderClient(this)
                    client.lastLocation.addOnSuccessListener { location ->
                        fragment.updateCameraFromLocation(location)
                    }
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()

        ActivityLogger.logInfo("onRestart")
    }

    /**
     * Restarts what onPause relaxed: refreshes sync, schedules clearing of notifications after
     * 3000 ms, moves the socket service to foreground and requests a sync.
     */
    override fun onResume() {
        super.onResume()

        ActivityLogger.logInfo("onResume")
        refreshSynchronisation()
        timer.schedule(createNotificationTimerTask(), 3000)

        requestLocationPermissionIfNeeded()

        if (socketService != null) {
            socketService!!.startForeground()
        }

        if (synchronisationService != null) {
            synchronisationService!!.requestSync(true)
        }

        updateLocationMenuItemState()
        navigationDrawer?.refreshItems()

        title = AppPreferences.getOrgName(this)
        updateActionBar()

        // While an item is selected, the three response buttons get their standard labels.
        if (mapFragment?.selectedItem != null) {
            val btnYes =
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
                    R.id.btnResponseStateComing
                ) as Button
            val btnMaybe =
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
                    R.id.btnResponseStateComingLater
                ) as Button
            val btnNo =
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<View>(
                    R.id.btnResponseStateNotComing
                ) as Button
            btnYes.text = resources.getString(R.string.map_object_alert_response_coming)
            btnMaybe.text = resources.getString(R.string.map_object_alert_response_coming_later)
            btnNo.text = resources.getString(R.string.map_object_alert_response_not_coming)
        }

        // Connectivity-dependent work runs once at resume, then searchReceiver repeats it on
        // connectivity changes until onPause.
        handleSettingsChange(this)
        showMapSettingsIfNeeded()
        registerSearchReceiver()
        checkOverlayPermission()
    }

    /**
     * Called when the user clicks the search button..
     */
    fun onSearchClicked(view: View?) {
        // Acts as a toggle: an open panel is hidden. Otherwise any existing query is searched
        // again before the panel slides in.
        val searchView = findViewById<View>(R.id.searchView) as RelativeLayout
        if (searchView.visibility == View.VISIBLE) {
            hideSearchView(true)
            return
        }
        showMapControls()

        val query = findViewById<SearchView>(R.id.searchViewQuery)
        if (query.query.isNotEmpty()) {
            performSearch(
                findViewById<SearchView>(R.id.searchViewQuery).query.toString().trim { it <= ' ' })
        }
        showSearchView()
    }

    fun onSearchHeaderClicked(view: View?) {
        hideSearchView(true)
        mapFragment?.clearSelection()
    }

    override fun onStart() {
        super.onStart()
        ActivityLogger.logInfo("onStart")
        // The follow-map flag is off when a notification opened the activity and on otherwise, so
        // the notification's target is not overwritten.
        if (intent.getBooleanExtra("notificationArrived", false)) {
            AppPreferences.setFollowMapFlag(this, false)
        } else {
            AppPreferences.setFollowMapFlag(this, true)
        }

        // The tracking hint is shown on each start until onboarding is finished, and only when
        // user responses are shown.
        if (!AppPreferences.getOnboardingFinished(baseContext) && AppPreferences.getShowUserResponses(this)) {
            showLocationTrackingHint()
        }
    }

    override fun onStop() {
        super.onStop()

        ActivityLogger.logInfo("onStop")
    }

    fun onZoomInClicked(view: View?) {
        mapFragment?.zoomInCamera()
    }

    fun onZoomOutClicked(view: View?) {
        mapFragment?.zoomOutCamera()
    }

    private fun h0() {}

    /**
     * Handler bound weakly to the activity.
     */
    private class ActivityHandler(activity: MainActivity) : Handler() {
        /**
         * Holds the activity through a WeakReference so pending messages do not keep it alive. It
         * is created with the looper of the thread that builds the activity.
         */
        private val activityRef: WeakReference<MainActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            // On a SIGNALR_RECONNECT message, other queued messages of that kind are dropped while
            // the activity still exists.
            if (msg.what == R.string.SIGNALR_RECONNECT && activityRef.get() != null) {
                removeMessages(R.string.SIGNALR_RECONNECT)
            }
        }
    }

    /**
     * Looks up a street address for a tapped point off the main thread. On success it replaces the
     * POI panel's title and resizes the panel, since the new title may wrap differently.
     */
    private inner class ReverseGeocodeTask : AsyncTask<LatLng, Void, String?>() {
        private var target: LatLng? = null
        override fun doInBackground(vararg params: LatLng): String? {
            target = params[0]
            try {
                PerformanceLogger.markTimer(this.toString())

                val addresses =
                    geocoder!!.getFromLocation(target!!.latitude, target!!.longitude, 1)
                if (addresses != null && !addresses.isEmpty()) {
                    return AddressFormatter.formatAddress(addresses[0])
                }
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                PerformanceLogger.stopTimer(this.toString())
            }

            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (result != null) {
                (findViewById<View>(R.id.mapObjectView) as RelativeLayout).findViewById<TextView>(R.id.textViewObjectTitle).text = result
                val target = target!!
                adjustMapObjectView(
                    target.latitude, target.longitude,
                    true
                )
            }
        }
    }

    /**
     * Geocodes the search text in the background and adds the addresses to the shared result list
     * and to the map.
     */
    private inner class GeocodeTask : AsyncTask<String, Void, Collection<Address>?>() {
        private var query: String? = null
        override fun doInBackground(vararg params: String): Collection<Address>? {
            query = params[0]
            try {
                PerformanceLogger.markTimer(this.toString())

                // Returns up to five addresses. An IOException yields null, which adds nothing but
                // still ends the geocoder part of the search.
                return geocoder!!.getFromLocationName(query, 5)
            } catch (e: IOException) {
                // no handling needed
            } finally {
                PerformanceLogger.stopTimer(this.toString())
            }

            return null
        }

        override fun onPostExecute(results: Collection<Address>?) {
            // ignore old results
            val queryView =
                findViewById<View>(R.id.searchViewQuery) as SearchView
            // Results for text that no longer matches the query box are dropped without clearing
            // geocodeRunning, because the newer search set the flag.
            if (queryView.query.toString().trim { it <= ' ' } != query) {
                return
            }
            geocodeRunning = false

            if (results != null) {
                // Addresses get ids counting down from -1000 (-1000, -1001 and so on), so they
                // never clash with server objects. The id >= 0 check in setItemVisible keeps them
                // from being requested from the server.
                var id: Long = -1000

                val items = ArrayList<AddressItem>(results.size)
                for (enclosedAddress in results) {
                    val item = AddressItem(enclosedAddress)
                    item.id = id
                    item.isVisible = true
                    items.add(item)
                    id--
                }

                searchResultAdapter.addAll(items)
                searchResultAdapter.notifyDataSetChanged()
                mapFragment?.setRemoteItems(items)
            }

            updateSearchDescription()
        }
    }

    private inner class SocketListener : SocketIOService.ServiceListener {
        /**
         * Each pushed operation updates the markers 100 ms later on the main thread.
         */
        override fun onMessage(item: OperationItem) {
            uiHandler.postDelayed({ updateMapObjectMarkers(item) }, 100)
        }

        /**
         * After a socket reconnect, a full sync is requested if the sync service is bound.
         */
        override fun onConnected() {
            // request full sync after reconnect
            if (synchronisationService != null) {
                synchronisationService!!.requestSync(false)
            }
        }
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
        /**
         * Shared by every instance. It is null until onCreate sets NONE, which the else branch in
         * initMyLocationButton tolerates.
         */
        private var followMode: LocationFollowMode? = null
    }
}
