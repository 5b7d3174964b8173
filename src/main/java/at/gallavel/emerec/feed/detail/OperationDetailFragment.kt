/*
 * Shows one operation: a loader feeds its stored row to changeCursor, and bindMapObject spreads
 * that OperationItem over the header card, a small map, attribute rows, documents, pictures and
 * the response buttons. When the stored row lacks attributes, the full item is fetched from the
 * server, saved through MapObjectDao and bound again without a further fetch. A response tap first
 * updates the buttons and the local row, then posts to the server and records a failure for
 * resending. A connectivity receiver, live between onResume and onPause, resends flagged
 * responses. The map is a static preview whose camera changes reload nearby objects into a cluster
 * manager, and most binding reads views through requireView, so it needs the view created in
 * onViewCreated.
 */
package at.gallavel.emerec.feed.detail

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.gallavel.emerec.feed.DetailItemView
import at.gallavel.emerec.feed.DocumentItemView
import at.gallavel.emerec.feed.OperationDetailActivity
import at.gallavel.emerec.feed.attendance.AttendanceViewModel
import at.gallavel.emerec.feed.attendance.AttendanceViewModelFactory
import at.gallavel.emerec.feed.feed.image.ImageActivity
import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.database.MapObjectDao
import at.gallavel.emerec.mobile.loader.CursorConsumer
import at.gallavel.emerec.mobile.loader.CursorLoaderCallbacks
import at.gallavel.emerec.mobile.logging.ActivityLogger
import at.gallavel.emerec.mobile.model.OperationStatus
import at.gallavel.emerec.mobile.model.ResponseState
import at.gallavel.emerec.mobile.model2.ModificationType
import at.gallavel.emerec.mobile.model2.ObjectFile
import at.gallavel.emerec.mobile.model2.ObjectRequest
import at.gallavel.emerec.mobile.model2.ObjectType
import at.gallavel.emerec.mobile.model2.OperationItem
import at.gallavel.emerec.mobile.model2.SysEntry
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.LocationPermissionUtil
import at.gallavel.emerec.mobile.navigation.MarkerIcons
import at.gallavel.emerec.mobile.navigation.NavigationLauncher
import at.gallavel.emerec.mobile.navigation.Resource
import at.gallavel.emerec.mobile.navigation.StartupSync
import at.gallavel.emerec.mobile.navigation.StringFormatter
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.algo.GridBasedAlgorithm
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

class OperationDetailFragment : Fragment(), CursorConsumer, OnMapReadyCallback, ImageGalleryAdapter.OnImageClickListener {
        /**
         * The response post currently in flight; sendResponse unsubscribes it before starting a
         * new one, so only the latest choice reaches its callbacks.
         */
        private var updateSubscription: Subscription? = null
        /**
         * Built in onCreate, registered in onResume and unregistered in onPause, so it listens
         * only while the fragment is resumed.
         */
        private var connectivityReceiver: BroadcastReceiver? = null

        /**
         * Same list instance the ImageGalleryAdapter holds; bindPictures refills it in place and
         * onImageClick indexes it, so it must not be replaced after setupImageList.
         */
        private lateinit var imageList: ArrayList<ObjectFile>
        private lateinit var imageListAdapter: ImageGalleryAdapter

        /**
         * Whether the response count overview is active; seeded from the arguments in
         * onViewCreated and afterwards switched only when the stored row's flag differs.
         */
        private var showResponses: Boolean = false
        /**
         * Created once, by whichever of bindMapObject or onMapReady runs with both a map and an
         * item available, then only moved.
         */
        private var marker: Marker? = null
        /**
         * These four values are the cache bindAttributes compares against to skip rebuilding
         * attribute rows; -1 and 0 mean nothing bound yet, and onDestroyView resets them so a new
         * view gets its rows.
         */
        private var hasAttributes: Boolean = false
        private var lastMapObjectId = -1L
        private var lastObjectTime = -1L
        private var lastAttributesHash = 0L
        private var mapObject: OperationItem? = null
        private var addressView: TextView? = null
        private var timeView: TextView? = null
        private var typeView: TextView? = null
        private var noCoordsView: TextView? = null
        private var closedView: TextView? = null
        private var headerCard: CardView? = null
        private var responseStateLayout: LinearLayout? = null
        private var mapView: MapView? = null
        /**
         * Latest item location, kept so moveCameraToPosition can use it once the map is ready.
         */
        private var position: LatLng? = null
        /**
         * Null until onMapReady, so map calls elsewhere go through safe calls.
         */
        private var googleMap: GoogleMap? = null
        /**
         * Assigned in onMapReady; reloadMapObjects uses it and is only reached after that
         * assignment.
         */
        private lateinit var clusterManager: MarkerClusterManager
        private var attributesContainer: ViewGroup? = null
        private var arriveTimeLayout : ViewGroup? = null
        private var overlayView: View? = null
        private var arriveTimeView : TextView? = null
        private var datePickerButton : ImageButton? = null
        /**
         * Inflated with no parent in onViewCreated; it is the dialog content, and sendResponse
         * reads the picker value from it.
         */
        private lateinit var timePickerView: View
        private var timePickerDialog: AlertDialog? = null
        /**
         * Last arrival label, reapplied by updateResponseButtons when the COMING_LATER row becomes
         * visible.
         */
        private var arrivalText: String? = null

        /**
         * Holds the response count subscription so onDestroyView can drop it together with the
         * view.
         */
        private val subscriptions = CompositeSubscription()

        /**
         * Id of the last server request. Replies for another id are dropped, and bindMapObject
         * does not fetch this id again.
         */
        private var requestedId = -1L

        /**
         * Host activity, cast in onAttach.
         */
        private lateinit var activity: OperationDetailActivity
        private lateinit var viewModel: AttendanceViewModel


        /**
         * Picker index 0 means no estimate; any other index counts in 5 minute steps, so index 3
         * shows the label for 15 minutes.
         */
        private fun updateArrivalLabel() {
            val picker = timePickerView.findViewById<NumberPicker>(R.id.time_picker)

            if(picker != null && picker.value == 0) {
                arrivalText = getString(R.string.arrival_no_input_label)
                arriveTimeView?.text = arrivalText
            }
            else {
                arrivalText = getString(R.string.arrival_time, picker.value * 5)
                arriveTimeView?.text = arrivalText
            }
        }

        /**
         * Restores the map state stored under "map_state" by onSaveInstanceState; getMapAsync
         * later calls onMapReady.
         */
        private fun initMapView(savedInstanceState: Bundle?) {
            val state = savedInstanceState?.getBundle("map_state")
            mapView?.onCreate(state)
            mapView?.getMapAsync(this)
        }

        /**
         * XORs each key's hash with the hash of its formatted text, so a change to a displayed
         * value normally changes the result, while entry order does not matter. The fold stays
         * within Int range before widening to Long; null or empty input gives 0.
         */
        private fun computeAttributesHash(attributes: List<SysEntry>?): Long {
            var hash = 0L

            if(attributes == null) return hash

            attributes.forEach { e ->
                val a = e.value
                val key = e.key.hashCode()
                val value = StringFormatter.formatWithDates(activity, a.format, a.values.toTypedArray()).hashCode()
                hash = (key xor value xor hash.toInt()).toLong()
            }

            return hash
        }

        /**
         * requestItem is false when binding a server result, which keeps the fetch from repeating
         * for the item just fetched.
         */
        private fun bindMapObject(mapObject: OperationItem, requestItem: Boolean = true) {
            this.mapObject = mapObject

            // x is the longitude and y the latitude, as the LatLng arguments show.
            val location = mapObject.l
            val target = LatLng(location.y, location.x)
            position = target

            // The marker is created once and then only moved. If the map is not ready yet it stays
            // null, and onMapReady adds it.
            if(marker == null) {
                marker = googleMap?.addMarker(createMarkerOptions(mapObject))
            }
            else {
                marker?.setPosition(target)
            }

            moveCameraToPosition()

            addressView?.setText(mapObject.ti)
            typeView?.setText(mapObject.ta)
            timeView?.setText(DateUtils.formatDateTime(activity, mapObject.a,
                DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE))

            // The no-coordinates notice is shown only when the location is invalid.
            noCoordsView?.visibility = if(mapObject.l.isValid) View.GONE else View.VISIBLE

            // An active operation gets the normal background and the response buttons; a closed
            // one gets the closed background, the closed notice and no buttons.
            val cardColor = if(mapObject.isOperationActive()) {
                closedView?.visibility = View.GONE
                responseStateLayout?.visibility = View.VISIBLE
                resolveThemeColor(R.attr.contentBackground)
            }
            else {
                closedView?.visibility = View.VISIBLE
                responseStateLayout?.visibility = View.GONE
                resolveThemeColor(R.attr.contentBackgroundClosed)
            }

            headerCard?.setCardBackgroundColor(cardColor)

            val userResponseState = mapObject.responseState()
            updateResponseButtons(userResponseState)

            // Attributes are rebuilt only when bindAttributes sees a change, while documents and
            // pictures are rebuilt on every bind.
            bindAttributes(mapObject)
            bindDocuments(mapObject)
            bindPictures(mapObject)

            // A missing or empty att means the cursor row is incomplete, so the full item is
            // fetched from the server, unless it is the item already requested.
            if (requestItem && requestedId != mapObject.id && (mapObject.att == null || mapObject.att!!.isEmpty())) {
                requestItem(mapObject)
            }
        }

        /**
         * Returns a parenthesised list of the ordinals of object types whose configured zoom
         * threshold lies strictly below the current zoom, for an SQL IN clause. At zoom 14 with
         * thresholds 12, 15 and 10 for ordinals 0, 1 and 2, the result is "(0,2)"; a threshold
         * equal to the zoom is left out, and when no type passes the result is "()".
         */
        private fun buildTypeFilter(position: CameraPosition): String {
            val typeValues = ArrayList<Int>()

            ObjectType.values().forEach {
                val type = AppPreferences.getMapZoomLevelForObjectType(activity, it.name)

                if (type < position.zoom) {
                    typeValues.add(it.ordinal)
                }
            }

            val builder = StringBuilder("(")

            typeValues.forEach {
                // A length above 1 means a value already follows the opening parenthesis, so a
                // separator is needed.
                if (builder.length > 1) {
                    builder.append(",")
                }

                builder.append(it)
            }

            builder.append(")")
            return builder.toString()
        }

        /**
         * Anchoring at the horizontal centre and bottom puts the icon's lower edge on the
         * location; z-index 5 draws it above markers left at the default z-index, and the marker
         * cannot be dragged.
         */
        private fun createMarkerOptions(mapObject: OperationItem): MarkerOptions {
            val markerOptions = MarkerOptions()

            val location = mapObject.l
            markerOptions.position(LatLng(location.y, location.x))
            markerOptions.icon(MarkerIcons.getActiveIcon(mapObject))
            markerOptions.anchor(.5f, 1f)
            markerOptions.zIndex(5f)
            markerOptions.draggable(false)

            return markerOptions
        }

        /**
         * Resolves the attribute with references followed and returns the raw data, which for a
         * colour attribute is the colour itself.
         */
        private fun resolveThemeColor(attribute: Int): Int {
            val typedValue = TypedValue()

            val theme = activity.theme
            theme.resolveAttribute(attribute, typedValue, true)

            return typedValue.data
        }

        /**
         * Empties the three counts and removes their drawable padding; showResponseOverview sets
         * the padding back to 8dp when it has numbers.
         */
        private fun clearResponseCounts() {
            requireView().findViewById<TextView>(R.id.responses_rejected).text = ""
            requireView().findViewById<TextView>(R.id.responses_later).text = ""
            requireView().findViewById<TextView>(R.id.responses_accepted).text = ""

            requireView().findViewById<TextView>(R.id.responses_rejected).compoundDrawablePadding = 0
            requireView().findViewById<TextView>(R.id.responses_later).compoundDrawablePadding = 0
            requireView().findViewById<TextView>(R.id.responses_accepted).compoundDrawablePadding = 0
        }

        private fun setupImageList() {

            imageListAdapter = ImageGalleryAdapter(imageList, activity)
            imageListAdapter.listener = this

            // Disabled so the gallery scrolls with the surrounding layout instead of on its own.
            requireView().findViewById<RecyclerView>(R.id.imageRecyclerView).isNestedScrollingEnabled = false

            // Flexbox places the thumbnails in a row direction starting at the start edge.
            val layoutManager = FlexboxLayoutManager(context)
            layoutManager.flexDirection = FlexDirection.ROW

            layoutManager.justifyContent = JustifyContent.FLEX_START
            requireView().findViewById<RecyclerView>(R.id.imageRecyclerView).layoutManager = layoutManager

            requireView().findViewById<RecyclerView>(R.id.imageRecyclerView).adapter = imageListAdapter
        }

        /**
         * Restarts loader 33 with a query for map objects of the types allowed at this zoom inside
         * the visible bounds and hands the rows to the cluster manager; restarting replaces the
         * previous query on each camera change.
         */
        private fun reloadMapObjects(position: CameraPosition) {
            val filter = buildTypeFilter(position)

            val projection = googleMap?.projection
            val bounds = projection?.visibleRegion?.latLngBounds
            val sw = bounds?.southwest
            val ne = bounds?.northeast
            val accountId = AppPreferences.getAccountId(activity)

            // The type list is spliced into the text because its length varies, while the five
            // placeholders bind in order to the account id, the south-west and north-east
            // longitudes and then the south-west and north-east latitudes.
            val queryCondition = String.format(
                "map_object_id != ? AND type IN %s AND location_long>=? AND location_long<=? AND location_lat>=? AND location_lat<=?",
                filter)

            val projectionFields = arrayOf(
                "map_object_id",
                "type",
                "location_long",
                "location_lat")

            loaderManager.restartLoader(
                33,
                Bundle.EMPTY,
                CursorLoaderCallbacks(
                    activity,
                    clusterManager,
                    OperationDetailActivity.mapObjectUri,
                    projectionFields,
                    queryCondition,
                    arrayOf(accountId, sw?.longitude.toString(), ne?.longitude.toString(), sw?.latitude.toString(), ne?.latitude.toString())))
        }

        /**
         * Returns to MainActivity with CLEAR_TOP, removing activities above it; with a valid
         * location it also passes that position under the move-map action and extra.
         */
        private fun openMainActivity() {
            val intent = Intent(activity, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            val mapObj = mapObject

            if(mapObj != null && mapObj.l.isValid) {
                intent.action = "ACTION_MOVE_MAP"
                intent.putExtra("EXTRA_MAP_POSITION", LatLng(mapObj.l.y, mapObj.l.x))
            }

            startActivity(intent)
        }

        /**
         * Listens for the connectivity broadcast; the handler built in onCreate resends failed
         * responses.
         */
        private fun registerConnectivityReceiver() {
            activity.registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }

        /**
         * Logs the request, then fetches by id; a null item is ignored.
         */
        private fun requestItem(mapObject: OperationItem?) {
            if (mapObject == null) return

            ActivityLogger.logInfo(
                String.format(
                    Locale.getDefault(),
                    "Request item (%d: %s)",
                    mapObject.id,
                    mapObject.ti))

            requestMapObject(mapObject.id)
        }

        /**
         * requestedId is set before the permission check, so even a skipped request stops
         * bindMapObject from fetching this id again. Without location permission the refresh
         * spinner is stopped and nothing is sent.
         */
        private fun requestMapObject(id: Long) {
            requestedId = id

            val request = ObjectRequest().apply {
                objectId = id
                type = ObjectType.OPERATION_OBJECT.ordinal
                deviceId = AppPreferences.getDeviceId(activity)
            }

            if(!LocationPermissionUtil.hasLocationPermission(context)) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                    .isRefreshing = false
                return
            }

            val api = RetrofitFactory.instance.createRetrofit(activity, AppConfig.getApiUrl(context))
                .create(EmerecApi::class.java)
            api.getObject(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<OperationItem>() {
                    // Runs on the main thread. A reply for an id other than the latest request is
                    // dropped; otherwise the item is stored and rebound without a new fetch.
                    // Clearing hasAttributes makes the presence check in bindAttributes pass when
                    // attributes exist, but rows are still redrawn only if their hash differs.
                    // Exceptions, such as requireView failing after the view is gone, are caught,
                    // and the spinner stops through the nullable view either way.
                    override fun onSuccess(mapObject: OperationItem?) {
                        try {
                            ActivityLogger.logInfo("ObjectTask.onPostExecute")

                            if (mapObject != null) {
                                ActivityLogger.logInfo(
                                    String.format(Locale.getDefault(),"result valid (result=%d: request=%d)",
                                    mapObject.id,
                                    requestedId))

                                if (requestedId != mapObject.id) return

                                // Force attribute refresh here
                                hasAttributes = false

                                saveMapObject(mapObject)

                                bindMapObject(mapObject, false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
                    }

                    // A failure only stops the spinner; nothing is stored.
                    override fun onError(error: Throwable) {
                        error.printStackTrace()

                        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)?.isRefreshing = false
                    }
                })
        }

        /**
         * Applies a response optimistically: any earlier pending post is cancelled, then the
         * buttons and the local row change before the server is asked.
         */
        private fun sendResponse(state: ResponseState) {
            updateSubscription?.unsubscribe()

            updateResponseButtons(state)

            val api =
                RetrofitFactory.instance.createRetrofit(activity, AppConfig.getApiUrl(activity))
                    .create(EmerecApi::class.java)

            val picker = timePickerView.findViewById<NumberPicker>(R.id.time_picker)

            val status = OperationStatus().apply {
                setResponseState(state)
                operationId = requireArguments().getLong(EXTRA_ID)

                // Only a COMING_LATER response with a picked value carries an arrival time: picker
                // index 6 gives 30 minutes, so the estimate is now plus 1,800,000 ms. Any other
                // case sends null.
                if(state == ResponseState.COMING_LATER && picker.value > 0) {
                    estimatedArrival = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis((picker.value * 5).toLong())
                }
                else {
                    estimatedArrival = null
                }
            }

            // The local row gets the state and estimate at once, with its failed-sync flag reset
            // to 0.
            updateLocalResponse(state, status.estimatedArrival)

            // retry(2) allows up to three attempts. On success the local row is written again with
            // no arrival time and the counts are refreshed; on failure an error is shown and the
            // failure is recorded through StartupSync for this operation.
            updateSubscription = api.postResponseState(status)
                .retry(2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Void?>() {
                    override fun onSuccess(value: Void?) {
                        updateLocalResponse(state, null)

                        viewModel.refresh(true)
                    }

                    override fun onError(error: Throwable) {
                        error.printStackTrace()

                        activity.showRequestError()

                        StartupSync.instance.markResponseSyncFailed(activity, status.operationId, true)
                    }
                })
        }

        /**
         * Confirming and cancelling both update the label and send COMING_LATER, so closing the
         * dialog still records the response; the confirm action sits in the negative button slot.
         */
        private fun createTimePickerDialog() {
            timePickerDialog = AlertDialog.Builder(activity)
                .setTitle(R.string.arrival_dialog_title)
                .setView(timePickerView).setNegativeButton(R.string.ok_label) { _, _ ->
                    updateArrivalLabel()
                    sendResponse(ResponseState.COMING_LATER)
                }
                .setOnCancelListener {
                    updateArrivalLabel()
                    sendResponse(ResponseState.COMING_LATER)
                }.create()
        }

        /**
         * Builds 25 choices: index 0 shows the no-input label and index i shows 5·i minutes, up to
         * 120 at index 24. Wrapping is off, so scrolling stops at both ends.
         */
        private fun setupTimePicker() {

            timePickerView.findViewById<NumberPicker>(R.id.time_picker).also {
                it.wrapSelectorWheel = false
                it.minValue = 0
                it.maxValue = 24

                val valueSet = arrayOfNulls<String>(25)
                valueSet[0] = getString(R.string.arrival_no_input_label)

                for (i in 1..24) {
                    valueSet[i] = (5 * i).toString()
                }

                it.displayedValues = valueSet
            }
        }

        /**
         * Shows the overview and overlay and follows viewModel.counts on the main thread: the
         * spinner appears only while loading with no value yet, a missing value clears the counts,
         * and a present one is formatted with locale grouping and given 8dp padding. The
         * subscription is kept in subscriptions until onDestroyView.
         */
        private fun showResponseOverview() {
            val overviewLayout = requireView().findViewById<LinearLayout>(R.id.layoutResponseOverview)
            overviewLayout.visibility = View.VISIBLE

            overlayView?.visibility = View.VISIBLE

            val progress = overviewLayout.findViewById<View>(R.id.progress_responses)
            val accepted = overviewLayout.findViewById<TextView>(R.id.responses_accepted)
            val later = overviewLayout.findViewById<TextView>(R.id.responses_later)
            val rejected = overviewLayout.findViewById<TextView>(R.id.responses_rejected)

            val format = NumberFormat.getIntegerInstance()

            val subscription = viewModel.counts
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { res ->
                    progress.visibility = if (res is Resource.Loading<*> && res.value == null) View.VISIBLE else View.GONE

                    if (res is Resource.Error<*> && res.value == null) {
                        clearResponseCounts()
                        return@subscribe
                    }

                    if (res.value == null) {
                        clearResponseCounts()
                    }
                    else res.value?.let {
                        rejected.text = format.format(it.rejected)
                        later.text = format.format(it.later)
                        accepted.text = format.format(it.accepted)

                        requireView().findViewById<TextView>(R.id.responses_rejected).compoundDrawablePadding = AppUtils.dpToPx(8f, activity).toInt()
                        requireView().findViewById<TextView>(R.id.responses_later).compoundDrawablePadding = AppUtils.dpToPx(8f, activity).toInt()
                        requireView().findViewById<TextView>(R.id.responses_accepted).compoundDrawablePadding = AppUtils.dpToPx(8f, activity).toInt()
                    }
                }

            subscriptions.add(subscription)
        }

        /**
         * unregisterReceiver throws IllegalArgumentException for a receiver that is not
         * registered; that exception is printed and ignored.
         */
        private fun unregisterConnectivityReceiver() {

            try {
                activity.unregisterReceiver(connectivityReceiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        /**
         * Rebuilds the rows only when the item id, its timestamp t or the presence of attributes
         * changed since the last bind, and then only if attributes exist and their hash differs. A
         * second bind of the same id and t with attributes still present does nothing; after a
         * server fetch the presence flag was cleared, so the hash decides.
         */
        private fun bindAttributes(mapObject: OperationItem) {
            val attributesExist = mapObject.att != null && mapObject.att!!.isNotEmpty()
            val hash = computeAttributesHash(mapObject.att)

            if (lastMapObjectId != mapObject.id || lastObjectTime != mapObject.t || hasAttributes != attributesExist) {
                lastMapObjectId = mapObject.id
                lastObjectTime = mapObject.t
                hasAttributes = attributesExist

                if (attributesExist && lastAttributesHash != hash) {
                    lastAttributesHash = hash

                    attributesContainer?.removeAllViews()

                    mapObject.att?.forEach {
                        val detailView = DetailItemView(activity)
                        detailView.setTitle(it.key)

                        val a = it.value
                        detailView.setText(a.lfy, StringFormatter.formatWithDates(activity, a.format, a.values.toTypedArray()))

                        attributesContainer?.addView(detailView)

                        // Each row takes the same background as the header card for the
                        // operation's state.
                        detailView.setBackgroundColor(
                            if(mapObject.isOperationActive()) resolveThemeColor(R.attr.contentBackground)
                            else resolveThemeColor(R.attr.contentBackgroundClosed))
                    }
                }
            }
        }

        /**
         * Documents are rebuilt on each bind; with none, the headline is hidden. A tap opens
         * DocumentActivity with a slide-in transition.
         */
        private fun bindDocuments(mapObject: OperationItem) {
            requireView().findViewById<LinearLayout>(R.id.documents).removeAllViews()

            if (mapObject.documents == null || mapObject.documents!!.isEmpty()) {
                requireView().findViewById<TextView>(R.id.documents_headline).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.documents_headline).visibility = View.VISIBLE

                mapObject.documents?.forEach { doc ->
                    val view = DocumentItemView(activity)
                    view.minimumHeight = AppUtils.dpToPx(56f, activity).toInt()

                    view.setTitle(doc.name)
                    view.setText(DateUtils.formatDateTime(activity, doc.timestamp,
                        DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE))
                    view.setOnClickListener {
                        activity.startActivity(DocumentActivity.createIntent(activity, doc.name, doc.id))
                        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
                    }

                    requireView().findViewById<LinearLayout>(R.id.documents).addView(view)
                }
            }
        }

        /**
         * Moves only when both a position and the map exist, so whichever of bindMapObject and
         * onMapReady comes second does the move. An unchanged target is skipped; otherwise the
         * camera jumps to zoom 16, and that position and zoom are saved to the preferences.
         */
        private fun moveCameraToPosition() {
            val pos = position

            if (pos != null && googleMap != null) {
                if (googleMap?.cameraPosition?.target != pos) {
                    googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16f))

                    AppPreferences.setMapPosition(activity, pos)
                    AppPreferences.setMapZoomLevel(activity, 16f)
                }
            }
        }

        /**
         * Refills the adapter's list in place and notifies it; with no pictures, the headline and
         * gallery are hidden.
         */
        private fun bindPictures(mapObject: OperationItem) {
            imageList.clear()

            if (mapObject.pictures == null || mapObject.pictures!!.isEmpty()) {
                requireView().findViewById<TextView>(R.id.photos_headline).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.imageRecyclerView).visibility = View.GONE
            } else {
                imageList.addAll(mapObject.pictures!!)
                requireView().findViewById<TextView>(R.id.photos_headline).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.imageRecyclerView).visibility = View.VISIBLE
            }

            imageListAdapter.notifyDataSetChanged()
        }

        /**
         * For an operation, the stored response state is copied onto the server item so the user's
         * own response survives the upsert, and the item is marked MODIFIED; it is then upserted
         * as a one-element list.
         */
        private fun saveMapObject(result: OperationItem) {
            val dao = MapObjectDao(activity)
            dao.open()

            if(result.objectType() == ObjectType.OPERATION_OBJECT) {
                val currentResponse = dao.getOperation(result.id)

                // Keep current response state
                result.responseState = currentResponse.responseState
                result.m = ModificationType.MODIFIED.ordinal
            }

            val list = ArrayList<OperationItem>()
            list.add(result)
            dao.upsertAll(list)
            dao.clear()
        }

        /**
         * Writes the response into this operation's row through the content resolver, using the id
         * from the arguments; arrivalTime may be null.
         */
        private fun updateLocalResponse(state: ResponseState, arrivalTime: Long?) {
            val cr = activity.contentResolver
            val id = requireArguments().getLong(OperationDetailFragment.EXTRA_ID)
            val uri = ContentUris.withAppendedId(OperationDetailActivity.mapObjectUri, id)

            val cv = ContentValues()
            cv.put("response_state", state.ordinal)
            cv.put("response_sync_failed", 0)
            cv.put("arrival_time", arrivalTime)

            cr.update(uri, cv, null, null)
        }

        /**
         * Selects the button matching the state and none for any other state; the arrival row
         * shows only for COMING_LATER, with the last label if one was set.
         */
        private fun updateResponseButtons(responseState: ResponseState) {
            requireView().findViewById<FrameLayout>(R.id.response_accept).isSelected =
                responseState == ResponseState.COMING
            requireView().findViewById<FrameLayout>(R.id.response_later).isSelected =
                responseState == ResponseState.COMING_LATER
            requireView().findViewById<FrameLayout>(R.id.response_reject).isSelected =
                responseState == ResponseState.NOT_COMING

            arriveTimeLayout?.visibility = if(responseState == ResponseState.COMING_LATER) View.VISIBLE else View.GONE

            if(responseState == ResponseState.COMING_LATER && arrivalText != null) {
                arriveTimeView?.text = arrivalText
            }
        }

    /**
     * Read-only access to the id last requested from the server.
     */
    val requestedIdValue: Long
        get() = requestedId

    /**
     * Ignores a null or empty cursor and binds its first row. The overview is toggled only when
     * the row's showResponses differs from the current flag.
     */
    override fun changeCursor(cursor: Cursor?) {
        if (cursor == null || !cursor.moveToFirst()) return

        val mapObject = MapObjectDao.readFullMapObject(cursor)
        bindMapObject(mapObject)

        if (showResponses != mapObject.showResponses) {
            showResponses = mapObject.showResponses

            if (showResponses) {
                showResponseOverview()
            } else {
                clearResponseCounts()
            }
        }
    }

    /**
     * The image URL is the picture base URL with the image id appended directly; position indexes
     * imageList, which matches the adapter order.
     */
    override fun onImageClick(view: View, position: Int) {

        val url = Uri.parse(StringBuilder()
            .append(AppConfig.getPictureUrl(activity))
            .append(imageList[position].id)
            .toString())
        startActivity(ImageActivity.createIntent(activity, url))

    }

    /**
     * The host must be an OperationDetailActivity, or the cast throws. imageList is created here
     * so setupImageList can share it with the adapter.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        activity = context as OperationDetailActivity
        imageList = ArrayList()
    }

    /**
     * Loader 32 watches this operation's row and feeds changeCursor. The view model is scoped to
     * the activity, so it is shared with it, and lastEventId points it at this operation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val id = requireArguments().getLong(OperationDetailFragment.EXTRA_ID)
        val uri = ContentUris.withAppendedId(OperationDetailActivity.mapObjectUri, id)
        loaderManager.initLoader(32, Bundle.EMPTY, CursorLoaderCallbacks(activity, this, uri))

        viewModel = ViewModelProviders.of(requireActivity(), AttendanceViewModelFactory(requireContext()))
            .get(AttendanceViewModel::class.java)
        viewModel.lastEventId = id

        // On each connectivity change, resends the stored response when the row is flagged as
        // failed and a network is connected.
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val dao = MapObjectDao(context)
                dao.open()
                val mo = dao.getOperation(id)

                if(mo?.responseSyncFailed == true && AppUtils.isNetworkConnected(context)) {
                    val state = mo.responseState()
                    sendResponse(state)
                }

                dao.clear()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // Inflate the layout for this fragment
            return inflater.inflate(R.layout.fragment_operation_detail, container, false)
        }

    /**
     * Drops the counts subscription, resets the attribute cache so the next view's empty container
     * gets its rows, and destroys the MapView.
     */
    override fun onDestroyView() {
            super.onDestroyView()

            subscriptions.clear()

            lastMapObjectId = -1L
            lastObjectTime = -1L
            hasAttributes = false
            lastAttributesHash = 0L

            mapView?.onDestroy()
            mapView = null
        }

        /**
         * Forwarded because a MapView depends on its host passing on lifecycle calls.
         */
        override fun onLowMemory() {
            super.onLowMemory()
            mapView?.onLowMemory()
        }

        /**
         * Sets up a static preview: gestures are off, a tap on the map or marker opens the main
         * map, and long presses are swallowed. The cluster manager uses a pre-cached grid
         * algorithm; camera changes feed it and reload nearby objects, and one reload runs for the
         * initial camera. If an item was bound before the map was ready, its marker is added here
         * and the camera moved.
         */
        override fun onMapReady(gMap: GoogleMap) {
            googleMap = gMap

            gMap.uiSettings.setAllGesturesEnabled(false)
            gMap.mapType = AppPreferences.getMapType(activity)

            gMap.setOnMapClickListener { openMainActivity() }
            // Returning true marks the click handled, so the default marker behaviour does not
            // run.
            gMap.setOnMarkerClickListener { openMainActivity(); true }
            gMap.setOnMapLongClickListener(MapLongClickIgnorer)

            clusterManager = MarkerClusterManager(activity, googleMap)
            clusterManager.setAlgorithm(PreCachingAlgorithmDecorator(GridBasedAlgorithm()))
            clusterManager.setRenderer(MarkerClusterRenderer(activity, googleMap, clusterManager, AppPreferences.getMapMinClusterSize(activity)))

            gMap.setOnCameraChangeListener {
                clusterManager.onCameraChange(it)
                reloadMapObjects(it)
            }

            reloadMapObjects(googleMap?.cameraPosition!!)

            gMap.uiSettings.setMapToolbarEnabled(false)

            if (marker == null) mapObject?.let { marker = gMap.addMarker(createMarkerOptions(it)) }

            moveCameraToPosition()
        }

        /**
         * Pauses the map and stops listening for connectivity changes.
         */
        override fun onPause() {
            super.onPause()

            mapView?.onPause()
            unregisterConnectivityReceiver()
        }

        /**
         * Resumes the map and listens for connectivity again, matching onPause.
         */
        override fun onResume() {
            super.onResume()

            mapView?.onResume()
            registerConnectivityReceiver()
        }

        /**
         * Stores the map's state in its own bundle under "map_state", which initMapView reads
         * back.
         */
        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)

            val bundle = Bundle()

            if (mapView != null) {
                mapView?.onSaveInstanceState(bundle)
                outState.putBundle("map_state", bundle)
            }
        }

        /**
         * Wires the views. The time picker is set up before the dialog is created, and the image
         * list before any bind reaches bindPictures. The response overview starts from the
         * arguments flag, but only when the preference allows it and the account is not migrated.
         * The item is then requested from the server.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            mapView = view.findViewById(R.id.map)
            addressView = view.findViewById(R.id.address)
            timeView = view.findViewById(R.id.time)
            typeView = view.findViewById(R.id.type)
            noCoordsView = view.findViewById(R.id.noCoords)
            closedView = view.findViewById(R.id.textViewOperationClosed)
            responseStateLayout = view.findViewById(R.id.layoutResponseState)
            headerCard = view.findViewById(R.id.cardOperationHeader)
            arriveTimeLayout = view.findViewById(R.id.arrive_time_layout)
            arriveTimeView = view.findViewById(R.id.arrive_time_textView)
            datePickerButton = view.findViewById(R.id.datePicker_button)
            timePickerView = activity.layoutInflater.inflate(R.layout.arrival_time_picker_layout,null)

            // Pulling to refresh fetches the item again and reloads the counts; with no item yet,
            // the spinner is simply stopped.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
                .setOnRefreshListener {
                    if (mapObject != null) {
                        requestItem(mapObject)

                        viewModel.refresh(true)
                    }
                    else {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                    }
                }

            setupTimePicker()
            createTimePickerDialog()
            setupImageList()

            requireView().findViewById<FrameLayout>(R.id.response_accept).setOnClickListener { sendResponse(ResponseState.COMING) }
            requireView().findViewById<FrameLayout>(R.id.response_later).setOnClickListener { sendResponse(ResponseState.COMING_LATER) }
            requireView().findViewById<FrameLayout>(R.id.response_reject).setOnClickListener { sendResponse(ResponseState.NOT_COMING) }

            datePickerButton?.setOnClickListener {
                timePickerDialog?.show()
            }

            view.findViewById<ImageView>(R.id.imageViewMapObjectStartNavigation).setOnClickListener {
                // Ignored until an item is bound.
                if (mapObject == null) return@setOnClickListener
                NavigationLauncher.navigate(activity, mapObject!!)
            }

            attributesContainer = view.findViewById(R.id.attributes)
            initMapView(savedInstanceState)

            showResponses = requireArguments().getBoolean(EXTRA_SHOW_RESPONSES, false)

            if(AppPreferences.getShowUserResponses(requireContext()) && showResponses) {
                if (!AppPreferences.getMigratedAccount(activity)) {
                    showResponseOverview()
                } else {
                    // Don't show responses until migrated
                    clearResponseCounts()
                }
            }
            else {
                clearResponseCounts()
            }

            requestMapObject(requireArguments().getLong(EXTRA_ID))
        }

        /**
         * newInstance stores the id and show-responses flag as arguments, which onCreate,
         * onViewCreated, sendResponse and updateLocalResponse read back.
         */
        companion object Factory {
            private const val EXTRA_ID = "id"
            private const val EXTRA_SHOW_RESPONSES = "EXTRA_SHOW_RESPONSES"

            fun newInstance(id: Long, showResponses: Boolean): Fragment {
                val fragment = OperationDetailFragment()
                val args = Bundle()
                args.putLong(EXTRA_ID, id)
                args.putBoolean(EXTRA_SHOW_RESPONSES, showResponses)
                fragment.arguments = args
                return fragment
            }
        }
}
