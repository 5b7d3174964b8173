/*
 * Lists operations from the local database and lets the user swipe to hide or show them, search
 * them, open their details, and start the dispatcher. Data flows from MapObjectDao into
 * SearchResultAdapter: loadAllOperations fills it unfiltered, and loadFilteredOperations uses the
 * SearchView text; both honour the show-hidden preference. A bound SynchronisationService syncs on
 * connect and on pull-to-refresh, and its broadcasts make the list reload. onCreate must call
 * setupList before onResume loads anything. For demo organisations a footer button asks the REST
 * API to create a demo operation at the device's last location or at fixed fallback coordinates.
 */
package at.gallavel.emerec.mobile

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.IBinder
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.gallavel.emerec.dispatcher.DispatcherActivity
import at.gallavel.emerec.dispatcher.MapPosition
import at.gallavel.emerec.feed.OperationDetailActivity
import at.gallavel.emerec.mobile.database.MapObjectDao
import at.gallavel.emerec.mobile.model.CreateDemoOperationParameters
import at.gallavel.emerec.mobile.model2.OperationItem
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.BroadcastAction
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import at.gallavel.emerec.mobile.service.SynchronisationService
import at.gallavel.emerec.mobile.view.SearchResultAdapter
import com.baoyz.swipemenulistview.SwipeMenu
import com.baoyz.swipemenulistview.SwipeMenuCreator
import com.baoyz.swipemenulistview.SwipeMenuItem
import com.baoyz.swipemenulistview.SwipeMenuListView
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class OperationListActivity : AppCompatActivity() {

    /**
     * lateinit, so it is only usable after setupList has run in onCreate; onResume and the
     * broadcast receiver both rely on that order.
     */
    private lateinit var operationListAdapter: SearchResultAdapter
    /**
     * Null until the service connects, so refresh requests made earlier are dropped silently
     * through the safe call.
     */
    private var synchronisationService: SynchronisationService? = null
    /**
     * Kept so that updateTestFooter can remove the same view it added before it inflates a new
     * one.
     */
    private var footerView: View? = null
    private var searchView: SearchView? = null

    /**
     * Bound in onCreate and unbound in onDestroy; each connection triggers one sync with false as
     * its argument.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SynchronisationService.LocalBinder
            synchronisationService = binder.service
            synchronisationService?.requestSync(false)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {}
    }

    /**
     * Reloads the list on either action, keeping the current search filter if one is typed, so a
     * sync does not wipe the user's filtered view.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BroadcastAction.OPERATION_ARRIVED.action ||
                action == BroadcastAction.UPDATE_OPERATION_LIST.action
            ) {
                // An empty or absent query falls through to the full list, as a cleared search
                // field does.
                if (searchView != null && searchView!!.query != null && searchView!!.query.length > 0) {
                    loadFilteredOperations(searchView!!.query.toString())
                } else {
                    loadAllOperations()
                }
            }
        }
    }

    private fun createHideMenuItem(): SwipeMenuItem {

        return buildMenuItem(false)
    }

    private fun createShowMenuItem(): SwipeMenuItem {

        return buildMenuItem(true)
    }

    /**
     * Builds the single swipe action: a gray item with a show or hide icon and white 12sp title
     * text.
     */
    private fun buildMenuItem(showMenu: Boolean): SwipeMenuItem {
        val menuItem = SwipeMenuItem(applicationContext)

        menuItem.setBackground(R.color.lightGray)

        if (showMenu) {
            menuItem.setIcon(R.drawable.ic_action_show)
        } else {
            menuItem.setIcon(R.drawable.ic_action_hide)
        }

        // Converts 12sp to pixels for this screen and truncates to Int; at a scaled density of 2.0
        // this gives 24.
        val dimension =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics)
        menuItem.setTitleSize(dimension.toInt())
        menuItem.setTitleColor(Color.WHITE)

        return menuItem
    }

    /**
     * Clears the adapter and selection, then queries the DAO for the search string, including
     * hidden operations only if the preference allows, and toggles the empty-list label.
     */
    private fun loadFilteredOperations(searchString: String) {
        val showHiddenOperationObjects = AppPreferences.getShowHiddenOperationObjects(this)

        operationListAdapter.clear()
        findViewById<SwipeMenuListView>(ViewIds.listViewOperations).clearChoices()
        findViewById<SwipeMenuListView>(ViewIds.listViewOperations).visibility = View.VISIBLE

        val operationDao = MapObjectDao(this)
        operationDao.open()
        val operationList = operationDao.searchOperations(searchString, showHiddenOperationObjects)
        // The DAO is opened and cleared around each query; a new instance is made per call and not
        // kept.
        operationDao.clear()

        if (operationList.isEmpty()) {
            findViewById<TextView>(ViewIds.operationListEmpty).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.operationListEmpty).visibility = View.GONE
        }

        operationListAdapter.addAll(operationList)
        operationListAdapter.notifyDataSetChanged()
    }

    private fun hideOperationItem(
        position: Int,
        a: SearchResultAdapter,
        listView: ListView
    ) {
        setOperationVisibility(position, a, listView, false)
    }

    /**
     * Re-run on every resume, so the footer follows the current demo-organisation preference.
     */
    private fun updateTestFooter() {
        val demoLocation = Location("")
        demoLocation.latitude = 48.271855
        demoLocation.longitude = 14.2411803

        if (AppPreferences.getDemoOrg(this)) {
            // The old footer is removed first; without this each resume would stack one more
            // footer under the list.
            findViewById<SwipeMenuListView>(ViewIds.listViewOperations).removeFooterView(
                footerView
            )
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            footerView = inflater.inflate(R.layout.operation_list_footer, null, false)
            footerView?.findViewById<Button>(R.id.testOperationButton)
                ?.setOnClickListener(TestOperationClickListener(demoLocation))
            findViewById<SwipeMenuListView>(ViewIds.listViewOperations).addFooterView(footerView)
        } else {
            findViewById<SwipeMenuListView>(ViewIds.listViewOperations).removeFooterView(
                footerView
            )
        }
    }

    /**
     * Creates the adapter and wires the swipe menu, menu clicks, and row clicks onto the list
     * view.
     */
    private fun setupList() {
        operationListAdapter =
            SearchResultAdapter(this, R.layout.search_result, R.id.searchResultText)

        findViewById<SwipeMenuListView>(ViewIds.listViewOperations).adapter = operationListAdapter
        findViewById<SwipeMenuListView>(ViewIds.listViewOperations).setMenuCreator(object :
            SwipeMenuCreator {
            override fun create(menu: SwipeMenu) {

                // View type 1 rows get a hide action and type 2 rows get a show action; any other
                // type gets an empty menu.
                if (menu.viewType == 1) {
                    menu.addMenuItem(createHideMenuItem())
                } else if (menu.viewType == 2) {
                    menu.addMenuItem(createShowMenuItem())
                }
            }
        })

        findViewById<SwipeMenuListView>(ViewIds.listViewOperations).setOnMenuItemClickListener(object :
            SwipeMenuListView.OnMenuItemClickListener {
            override fun onMenuItemClick(position: Int, menu: SwipeMenu, index: Int): Boolean {
                val params = Bundle()

                // Each menu holds one item, so index 0 is the only handled click; it toggles
                // visibility and logs an analytics event named after the action.
                when (index) {
                    0 -> {
                        var eventType: String
                        if (menu.viewType == 1) {
                            hideOperationItem(
                                position,
                                operationListAdapter,
                                findViewById(ViewIds.listViewOperations)
                            )
                            eventType = "hide_operation_clicked"
                        } else if (menu.viewType == 2) {
                            showOperationItem(
                                position,
                                operationListAdapter,
                                findViewById(ViewIds.listViewOperations)
                            )
                            eventType = "show_operation_clicked"

                        } else {
                            eventType = ""
                        }

                        val firebaseAnalytics = FirebaseAnalytics.getInstance(this@OperationListActivity)
                        firebaseAnalytics.logEvent(eventType, params);

                        return true
                    }
                }
                return false
            }
        })
        findViewById<SwipeMenuListView>(ViewIds.listViewOperations).setOnItemClickListener(object :
            AdapterView.OnItemClickListener {
            override fun onItemClick(
                arg0: AdapterView<*>?,
                arg1: View?,
                position: Int,
                id: Long
            ) {
                // Positions at or past the adapter count, such as the footer row, yield null, and
                // rows without a location are ignored.
                val operation = if (position < operationListAdapter.count) operationListAdapter.getItem(position) else null

                if (operation != null && operation.l != null) {
                    openOperationDetail(operation)
                }
            }
        })
    }

    /**
     * Called from onResume and paired with the unregister in onPause, so the receiver is
     * registered only while the activity is in the foreground.
     */
    private fun registerOperationReceiver() {
        val intentFilter = IntentFilter(BroadcastAction.OPERATION_ARRIVED.action)
        intentFilter.addAction(BroadcastAction.UPDATE_OPERATION_LIST.action)

        registerReceiver(broadcastReceiver, intentFilter)
    }

    /**
     * Sends the demo-operation request from the footer button, choosing which location to report.
     */
    internal inner class TestOperationClickListener(private val demoLocation: Location) :
        View.OnClickListener {

        override fun onClick(view: View) {
            // Both location permissions must be missing for the fixed demo location to be used
            // directly; having either one allows asking for the last known location.
            if (ContextCompat.checkSelfPermission(
                    this@OperationListActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    this@OperationListActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED
            ) {

                fetchOperations(demoLocation)
            } else {
                // The listener is tied to this activity, so it is not called after the activity
                // stops.
                val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this@OperationListActivity)
                fusedLocationProviderClient.lastLocation
                    .addOnSuccessListener(this@OperationListActivity, LastLocationListener())
            }
        }

        /**
         * The last known location may be null, for example when none has been recorded yet; then
         * the fixed demo location is sent instead.
         */
        inner class LastLocationListener : OnSuccessListener<Location> {

            override fun onSuccess(location: Location?) {
                if (location != null) {
                    fetchOperations(location)
                } else {
                    fetchOperations(demoLocation)
                }
            }
        }
    }

    /**
     * Builds a Retrofit client against the configured API URL on each call and posts a demo
     * operation for the given coordinates. The reply body is ignored, and errors are only printed.
     */
    internal fun fetchOperations(location: Location) {
        val retrofit = RetrofitFactory.instance.createRetrofit(this, AppConfig.getApiUrl(this))
        val emerecApi = retrofit.create(EmerecApi::class.java)
        // The locale field carries only the language code, such as "de" for a German default
        // locale.
        val createOperationParameter = CreateDemoOperationParameters(
            mobU_Id = AppPreferences.getDemoUserId(this),
            latitude = location.latitude,
            longitude = location.longitude,
            locale = Locale.getDefault().language
        )
        emerecApi.createDemoOperation(createOperationParameter)
            .subscribeOn(Schedulers.io())
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(StackTracePrintingSubscriber())
    }

    /**
     * Updates the item in memory, refreshes the list, then stores the new flag in the database by
     * operation id.
     */
    private fun setOperationVisibility(
        position: Int,
        a: SearchResultAdapter, listView: ListView, visible: Boolean
    ) {

        val showHiddenOperationObjects = AppPreferences.getShowHiddenOperationObjects(this)
        val operation = a.getItem(position)
        // Assumes the position maps to an adapter item; swipe menus are built only for adapter
        // rows.
        operation!!.setVisible(visible)

        // A hidden item disappears at once only when hidden operations are not shown; otherwise it
        // stays and shows its new state.
        if (!showHiddenOperationObjects && !visible) {
            a.remove(operation)
        }

        a.notifyDataSetChanged()

        val operationDao = MapObjectDao(this)

        operationDao.open()
        operationDao.setVisible(operation.getId(), visible)
        operationDao.clear()

        // Clears the selection because removing an item can shift positions under a checked row.
        listView.clearChoices()
    }

    /**
     * Opens the detail screen with a slide transition, then warns if the coordinates are invalid;
     * callers ensure that l is not null.
     */
    private fun openOperationDetail(operation: OperationItem) {
        startActivity(OperationDetailActivity.createIntent(this, operation))
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)

        val operationLocation = operation.l

        // The detail screen still opens when coordinates are invalid; the toast only informs the
        // user.
        if (!operationLocation!!.isValid) {
            Toast.makeText(this, R.string.map_object_invalid_coords, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showOperationItem(
        position: Int,
        a: SearchResultAdapter, listView: ListView
    ) {
        setOperationVisibility(position, a, listView, true)
    }

    /**
     * Queries first, then swaps the adapter contents, so the list changes only once the new data
     * is ready.
     */
    private fun loadAllOperations() {
        val operationDao = MapObjectDao(this)
        operationDao.open()
        val operationList = operationDao.getOperations(
            AppPreferences.getShowHiddenOperationObjects(this)
        )
        operationDao.clear()

        if (operationList.isEmpty()) {
            findViewById<TextView>(ViewIds.operationListEmpty).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.operationListEmpty).visibility = View.GONE
        }

        operationListAdapter.clear()
        operationListAdapter.addAll(operationList)
        operationListAdapter.notifyDataSetChanged()
        findViewById<SwipeMenuListView>(ViewIds.listViewOperations).clearChoices()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_operation_list)

        setupList()
        // Binding creates the service if needed; the sync starts in the connection callback, not
        // here.
        bindService(
            Intent(this, SynchronisationService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(ViewIds.pullToRefresh)
        // The spinner is hidden right away instead of waiting for the sync, whose result arrives
        // later as a broadcast.
        swipeRefreshLayout.setOnRefreshListener {
            synchronisationService?.requestSync(true)
            swipeRefreshLayout.isRefreshing = false
        }

        // When the dispatcher button is shown, 88dp of bottom padding leaves room below the last
        // row, where the button sits.
        if (AppPreferences.getCanCreateOperations(this)) {
            findViewById<ExtendedFloatingActionButton>(ViewIds.startDispatcherButton).show()
            findViewById<SwipeMenuListView>(ViewIds.listViewOperations).setPadding(
                0, 0, 0, AppUtils.dpToPx(88f, this).toInt()
            )
        } else {
            findViewById<ExtendedFloatingActionButton>(ViewIds.startDispatcherButton).hide()
            findViewById<SwipeMenuListView>(ViewIds.listViewOperations).setPadding(0, 0, 0, 0)
        }

        findViewById<ExtendedFloatingActionButton>(ViewIds.startDispatcherButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the map position from the intent that launched this activity; it may be
                // absent and is passed on as null.
                val mapPosition = intent.getParcelableExtra<MapPosition>("EXTRA_MAP_POSITION")

                this@OperationListActivity.startActivity(DispatcherActivity.companion.createIntent(this@OperationListActivity, mapPosition))
            }
        })
        findViewById<SwipeMenuListView>(ViewIds.listViewOperations).setOnScrollListener(object :
            AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            // Remembers the first visible row from the previous scroll callback to tell the scroll
            // direction.
            private var mLastFirstVisibleItem = 0

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Scrolling down, for example first row 3 to 5, shrinks the button; scrolling up
                // extends it again; equal values change nothing.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    if (findViewById<ExtendedFloatingActionButton>(ViewIds.startDispatcherButton).isExtended) {
                        findViewById<ExtendedFloatingActionButton>(ViewIds.startDispatcherButton).shrink()
                    }
                }
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    if (!findViewById<ExtendedFloatingActionButton>(ViewIds.startDispatcherButton).isExtended()) {
                        findViewById<ExtendedFloatingActionButton>(ViewIds.startDispatcherButton).extend()
                    }
                }
                mLastFirstVisibleItem = firstVisibleItem
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.operation_list, menu)

        val searchItem = menu.findItem(R.id.action_search)
        // Kept in a field so the broadcast receiver can reapply the current query after a sync.
        searchView = searchItem.actionView as SearchView

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false lets SearchView carry out its default submit handling after the list
            // is filtered.
            override fun onQueryTextSubmit(query: String): Boolean {
                loadFilteredOperations(query)

                return false
            }

            // Filters live on every keystroke; clearing the text restores the full list.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.length == 0) {
                    loadAllOperations()
                } else {
                    loadFilteredOperations(newText)
                }

                return true
            }
        })

        return true
    }

    /**
     * Matches the bindService call in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unbindService(serviceConnection)
    }

    /**
     * Matches the registerReceiver call in onResume; no broadcasts are handled while paused.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * The list is reloaded on every resume so changes made while away, such as on the detail
     * screen, are shown.
     */
    override fun onResume() {
        super.onResume()
        updateTestFooter()
        registerOperationReceiver()
        loadAllOperations()
    }

    /**
     * Used for the demo-operation call, where only failures matter; a success carries no value and
     * is ignored.
     */
    class StackTracePrintingSubscriber: SingleSubscriber<Void>() {
        override fun onSuccess(value: Void?) {

        }

        override fun onError(error: Throwable?) {
            error!!.printStackTrace()
        }

    }
}
