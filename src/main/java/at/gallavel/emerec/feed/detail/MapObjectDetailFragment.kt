/*
 * Shows one map object in detail: a small non-interactive map with the object's marker and nearby
 * clustered objects, an address line, attribute rows, a document list and a picture gallery. In
 * onCreate a cursor loader (id 0x20) is started for the object's content URI, and each delivered
 * row reaches bindMapObject through changeCursor. In onViewCreated the map and gallery are set up
 * and a server request is made through loadObject. A successful response is not bound to the views
 * directly; apart from the description text it is written to the database through MapObjectDao.
 * The objectId field is shared by the binding and request paths and decides which server responses
 * are accepted and whether binding starts a new request. Once the map is ready, a second loader
 * (MAP_OBJECTS_LOADER_ID) feeds objects in the visible region to the cluster manager and is
 * restarted on every camera change.
 */
package at.gallavel.emerec.feed.detail

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import at.gallavel.emerec.feed.DetailItemView
import at.gallavel.emerec.feed.DocumentItemView
import at.gallavel.emerec.feed.ObjectDetailActivity
import at.gallavel.emerec.feed.OperationDetailActivity
import at.gallavel.emerec.feed.feed.image.ImageActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.database.MapObjectDao
import at.gallavel.emerec.mobile.loader.CursorConsumer
import at.gallavel.emerec.mobile.loader.CursorLoaderCallbacks
import at.gallavel.emerec.mobile.model2.ObjectFile
import at.gallavel.emerec.mobile.model2.ObjectRequest
import at.gallavel.emerec.mobile.model2.ObjectType
import at.gallavel.emerec.mobile.model2.OperationItem
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.LocationPermissionUtil
import at.gallavel.emerec.mobile.navigation.MarkerIcons
import at.gallavel.emerec.mobile.navigation.NavigationLauncher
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
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Acts as map callback, consumer of the single-object cursor and click listener for gallery
 * thumbnails.
 */
class MapObjectDetailFragment : Fragment(), OnMapReadyCallback, CursorConsumer,
    ImageGalleryAdapter.OnImageClickListener {

    /**
     * Set in onAttach; the cast throws ClassCastException if the host is not an
     * ObjectDetailActivity.
     */
    private lateinit var mActivity: ObjectDetailActivity
    /**
     * Holds the last bound item; being lateinit, it is checked with isInitialized wherever it
     * could be read before the first bind.
     */
    private lateinit var mMapObject: OperationItem

    private var googleMap: GoogleMap? = null
    /**
     * Created by whichever of onMapReady or bindMapObject first has both the map and a bound
     * object; later binds only move it.
     */
    private var marker: Marker? = null
    private var mapView: MapView? = null
    private lateinit var mClusterManager: MarkerClusterManager
    /**
     * Null until the first bind, and moveCameraToObject does nothing while it is null.
     */
    private var position: LatLng? = null

    /**
     * Id of the object whose server response is accepted; -1 until a request or bind sets it.
     */
    private var objectId: Long = -1L
    /**
     * Stays null only without arguments; with arguments but no key, Bundle.getLong yields 0.
     */
    private var mapObjectId: Long? = null
    private lateinit var mImageListAdapter: ImageGalleryAdapter
    /**
     * Shared by reference with the gallery adapter, so showPictures refills this same list instead
     * of replacing it.
     */
    private lateinit var mImageList: ArrayList<ObjectFile>

    /**
     * Only the first row is bound; a null or empty cursor leaves the views as they are, and
     * refresh=true lets the bind start a server load.
     */
    override fun changeCursor(result: Cursor?) {
        result?.let {
            if (it.moveToFirst()) {
                bindMapObject(MapObjectDao.readFullMapObject(it), true)
            }
        }
    }

    override fun onImageClick(view: View, position: Int) {
        // The image URL is the configured picture base URL with the file id appended; position
        // indexes the list the adapter also displays.
        val url: Uri = Uri.parse(AppConfig.getPictureUrl(mActivity) + mImageList[position].id)
        startActivity(ImageActivity.createIntent(mActivity, url))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = context as ObjectDetailActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            mapObjectId = it.getLong(ARG_MAP_OBJECT_ID)
        }

        mapObjectId?.let { id ->
            ContentUris.withAppendedId(OperationDetailActivity.mapObjectUri, id).run {
                // initLoader reuses an existing loader with this id, so a recreated fragment gets
                // the current cursor again instead of a new query.
                loaderManager.initLoader(0x20, Bundle.EMPTY, CursorLoaderCallbacks(mActivity, this@MapObjectDetailFragment, this))
            }

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_object_detail, container, false)

    /**
     * MapView needs each host lifecycle call forwarded; the reference is dropped so later forwards
     * become no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()

        mapView?.onDestroy()
        mapView = null
    }

    override fun onLowMemory() {
        super.onLowMemory()

        mapView?.onLowMemory()
    }

    /**
     * The map acts as a static preview: gestures are off and a tap on the map or on any marker
     * closes the activity.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap

        googleMap.uiSettings.setAllGesturesEnabled(false)
        googleMap.mapType = AppPreferences.getMapType(mActivity)

        googleMap.setOnMapClickListener {
            finishActivity()
        }

        googleMap.setOnMarkerClickListener {
            finishActivity()
            true
        }

        // Replaces any long-click handling with a listener that does nothing.
        googleMap.setOnMapLongClickListener(EmptyMapLongClickListener)

        mClusterManager = MarkerClusterManager(mActivity, googleMap)
        // Grid-based clustering, wrapped so clusters for other zoom levels can be computed ahead
        // of time.
        mClusterManager.setAlgorithm(PreCachingAlgorithmDecorator(GridBasedAlgorithm()))
        val clusterRenderer = MarkerClusterRenderer(
            mActivity,
            this.googleMap,
            mClusterManager,
            AppPreferences.getMapMinClusterSize(mActivity)
        )
        mClusterManager.setRenderer(clusterRenderer)

        // Every camera change restarts the nearby-objects query with the new bounds and zoom, so
        // the cluster manager only receives what is in view.
        googleMap.setOnCameraChangeListener { position ->
            mClusterManager.onCameraChange(position)
            loadOperationsInView(position)
        }

        // Runs once for the starting camera, before any camera change is reported.
        loadOperationsInView(googleMap.cameraPosition)

        googleMap.uiSettings.isMapToolbarEnabled = false

        // Covers the case where the row was bound before the map was ready, when bindMapObject
        // could not add the marker.
        if (marker == null && ::mMapObject.isInitialized) {
            marker = googleMap.addMarker(createMarkerOptions(mMapObject))
        }

        moveCameraToObject()
    }

    override fun onPause() {
        super.onPause()

        mapView?.onPause()
    }

    override fun onResume() {
        super.onResume()

        mapView?.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val mapViewSaveState = Bundle()
        mapView?.onSaveInstanceState(mapViewSaveState)
        // The map's state gets its own bundle under "map_state", which initMapView reads back.
        outState.putBundle("map_state", mapViewSaveState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val imageViewMapObjectStartNavigation: ImageView = requireView().findViewById(ViewIds.imageViewMapObjectStartNavigation)

        // The click does nothing until an object has been bound.
        imageViewMapObjectStartNavigation.setOnClickListener {
            if (::mMapObject.isInitialized) {
                NavigationLauncher.navigate(mActivity, mMapObject)
            }
        }

        val swipeRefresh: SwipeRefreshLayout = requireView().findViewById(ViewIds.object_swipe_refresh)

        // With an id, objectId is reset to it so the response passes the id check in onSuccess;
        // the spinner is cleared later by loadObject's callbacks.
        swipeRefresh.setOnRefreshListener {
            if(mapObjectId != null) {
                this.objectId = mapObjectId!!
                loadObject(this.objectId)
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.object_swipe_refresh).setRefreshing(true)
            } else {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.object_swipe_refresh).setRefreshing(false)
            }
        }

        // Must be assigned before initMapView, which calls onCreate and getMapAsync through this
        // reference.
        mapView = requireView().findViewById(ViewIds.mapView)

        initMapView(savedInstanceState)
        setupImageList()

        // Setting objectId before the request means the response is accepted and a later bind of
        // the same id starts no second load.
        if(mapObjectId != null) {
            objectId = mapObjectId!!
            loadObject(mapObjectId!!)
        }
    }

    private fun initMapView(savedInstanceState: Bundle?) {
        val mapViewSavedInstanceState = savedInstanceState?.getBundle("map_state")

        mapView?.onCreate(mapViewSavedInstanceState)
        mapView?.getMapAsync(this)
    }

    private fun finishActivity() {
        mActivity.finish()
    }

    /**
     * Updates marker, camera, address, sections and title from the item; refresh decides whether
     * an attribute-less item may trigger a server load.
     */
    private fun bindMapObject(mapObject: OperationItem, refresh: Boolean) {
        mMapObject = mapObject

        // y is used as latitude and x as longitude, e.g. l.y=48.2, l.x=16.37 gives LatLng(48.2,
        // 16.37).
        position = LatLng(mMapObject.l.y, mMapObject.l.x)

        if (marker == null) {
            googleMap?.let { googleMap ->
                marker = googleMap.addMarker(createMarkerOptions(mMapObject))
            }
        } else {
            // position was assigned just above, so the !! cannot fail here.
            marker?.position = position!!
        }

        moveCameraToObject()

        val address = mapObject.ti
        requireView().findViewById<TextView>(ViewIds.address).text = address

        // The no-coordinates hint appears only when the location reports itself as not valid.
        if (mapObject.l.isValid()) {
            requireView().findViewById<TextView>(ViewIds.noCoords).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(ViewIds.noCoords).visibility = View.VISIBLE
        }

        showAttributes(mapObject)
        showDocuments(mapObject)
        showPictures(mapObject)

        mActivity.supportActionBar?.title = mapObject.ti

        // Only a bound row without attributes, for an object not yet requested, triggers a server
        // request, so binding the stored server result does not start another
        // load.
        if (refresh && this.objectId != mapObject.id && (mapObject.att == null || mapObject.att.isEmpty())) {
            this.objectId = mapObject.id

            loadObject(mapObject.id)
        }
    }

    /**
     * Queries objects in the visible region whose type is shown at the current zoom; the type list
     * is formatted into the SQL text because an IN list cannot be a single bound argument.
     */
    private fun loadOperationsInView(position: CameraPosition) {
        val selectedObjectTypes: String = this.buildTypeFilter(position)

        val latLngBounds = googleMap?.projection?.visibleRegion?.latLngBounds

        val sw = latLngBounds?.southwest
        val ne = latLngBounds?.northeast

        val accountId = AppPreferences.getAccountId(mActivity)
        val filter =
            String.format("map_object_id != ? AND type IN %s AND location_long>=? AND location_long<=? AND location_lat>=? AND location_lat<=?",
                selectedObjectTypes)

        // restartLoader drops the previous query for this id, so only the latest camera bounds
        // reach the cluster manager as cursor consumer; the five ? placeholders take the array
        // values in order.
        loaderManager.restartLoader(
            MAP_OBJECTS_LOADER_ID,
            Bundle.EMPTY,
            CursorLoaderCallbacks(
                mActivity, mClusterManager, OperationDetailActivity.mapObjectUri,
                arrayOf("map_object_id", "type", "location_long", "location_lat"),
                filter,
                arrayOf(
                    accountId,
                    sw?.longitude.toString(),
                    ne?.longitude.toString(),
                    sw?.latitude.toString(),
                    ne?.latitude.toString()
                )
            )
        )
    }

    /**
     * Returns a SQL list of type ordinals whose stored threshold is strictly below the zoom, e.g.
     * thresholds 10, 14, 18 at zoom 15 give "(0,1)"; with no match it returns "()".
     */
    private fun buildTypeFilter(cameraPosition: CameraPosition): String {
        val layerConfiguration = ArrayList<Int>()

        for (objectType in ObjectType.values()) {
            val maxZoomLevel = AppPreferences.getMapZoomLevelForObjectType(
                mActivity, objectType.name
            )

            if (maxZoomLevel < cameraPosition.zoom) {
                layerConfiguration.add(objectType.ordinal)
            }
        }

        val sb = StringBuilder()
        sb.append("(")

        for (layerType in layerConfiguration) {
            // After "(" the length is 1, so a comma goes only before the second and later
            // ordinals.
            if (sb.length > 1) {
                sb.append(",")
            }

            sb.append(layerType)
        }

        sb.append(")")

        return sb.toString()
    }

    /**
     * Builds the highlighted marker for the detailed object.
     */
    private fun createMarkerOptions(mapObject: OperationItem): MarkerOptions {
        return MarkerOptions().apply {
            position(LatLng(mapObject.l.y, mapObject.l.x))
            icon(MarkerIcons.getActiveIcon(mapObject))
            // Bottom-centre anchor puts the pin's tip on the coordinate; z-index 5 draws it above
            // markers with a lower z-index.
            anchor(0.5f, 1.0f)
            zIndex(5.0f)
            draggable(false)
        }
    }

    /**
     * With null or empty attributes it returns before clearing, so previously shown rows remain;
     * otherwise rows are rebuilt from scratch.
     */
    private fun showAttributes(mapObject: OperationItem) {
        val attributes = mapObject.att

        if (attributes == null || attributes.isEmpty()) {
            return
        }

        requireView().findViewById<LinearLayout>(ViewIds.attributes).removeAllViews()

        for (attribute in attributes) {
            val detailItemView = DetailItemView(mActivity)
            detailItemView.minimumHeight = AppUtils.dpToPx(56f, mActivity).toInt()

            detailItemView.setTitle(attribute.key)

            val value = attribute.value

            val labelWithCount: Int = value.lfy

            // Values are formatted with the attribute's format string through StringFormatter,
            // which receives them as an untyped array.
            val valuesWithStringDates = StringFormatter.formatWithDates(
                mActivity, value.format,
                value.values.toTypedArray<Any>()
            )

            detailItemView.setText(labelWithCount, valuesWithStringDates)

            requireView().findViewById<LinearLayout>(ViewIds.attributes).addView(detailItemView)
        }
    }

    /**
     * Refills the shared list and hides the headline and gallery when there are no pictures.
     */
    private fun showPictures(mapObject: OperationItem) {
        mImageList.clear()

        if (mapObject.pictures == null || mapObject.pictures.isEmpty()) {
            requireView().findViewById<TextView>(ViewIds.photos_headline).visibility = View.GONE
            requireView().findViewById<RecyclerView>(ViewIds.imageRecyclerView).visibility = View.GONE
        } else {
            mImageList.addAll(mapObject.pictures)
            requireView().findViewById<TextView>(ViewIds.photos_headline).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(ViewIds.imageRecyclerView).visibility = View.VISIBLE
        }

        mImageListAdapter.notifyDataSetChanged()
    }

    /**
     * Must run before the first showPictures call, since that uses the lateinit list and adapter;
     * onViewCreated calls it before loadObject.
     */
    private fun setupImageList() {
        mImageList = ArrayList()
        mImageListAdapter = ImageGalleryAdapter(mImageList, mActivity)
        mImageListAdapter.listener = this

        // Nested scrolling is off so the gallery scrolls with the surrounding layout instead of on
        // its own.
        requireView().findViewById<RecyclerView>(ViewIds.imageRecyclerView).isNestedScrollingEnabled = false

        // Lays thumbnails out in rows from the start edge.
        val layoutManager = FlexboxLayoutManager(context)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START

        requireView().findViewById<RecyclerView>(ViewIds.imageRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(ViewIds.imageRecyclerView).adapter = mImageListAdapter
    }

    /**
     * Always clears the old rows first, so an object without documents shows an empty section with
     * its headline hidden.
     */
    private fun showDocuments(mapObject: OperationItem) {
        requireView().findViewById<LinearLayout>(ViewIds.documents).removeAllViews()

        val documents = mapObject.documents

        if (documents == null || documents.isEmpty()) {
            requireView().findViewById<TextView>(ViewIds.documents_headline).visibility = View.GONE
            return
        } else {
            requireView().findViewById<TextView>(ViewIds.documents_headline).visibility = View.VISIBLE
        }

        for (document in documents) {
            val documentItemView = DocumentItemView(mActivity)
            documentItemView.minimumHeight = AppUtils.dpToPx(56f, mActivity).toInt()

            documentItemView.setTitle(document.name)

            // The timestamp is taken as epoch milliseconds and shown as a numeric date with year
            // and time.
            documentItemView.setText(DateUtils.formatDateTime(
                mActivity,
                document.timestamp,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE or DateUtils.FORMAT_SHOW_TIME
            ))

            documentItemView.setOnClickListener {
                mActivity.startActivity(
                    DocumentActivity.createIntent(
                        mActivity,
                        document.name,
                        document.id
                    )
                )
                // The slide animation is applied to the activity just started.
                mActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left)
            }

            requireView().findViewById<LinearLayout>(ViewIds.documents).addView(documentItemView)
        }
    }

    /**
     * Requests the full object as a POI with this device's id; without location permission it only
     * stops the spinner and sends nothing.
     */
    private fun loadObject(objectId: Long) {
        val request = ObjectRequest()

        request.setObjectId(objectId)
        request.setType(ObjectType.POI.ordinal)
        request.setDeviceId(AppPreferences.getDeviceId(mActivity))

        if (!LocationPermissionUtil.hasLocationPermission(mActivity)) {
            val refreshLayout = view?.findViewById<SwipeRefreshLayout>(ViewIds.object_swipe_refresh)
            refreshLayout?.setRefreshing(false)
            return
        }

        // Retrofit is built per call for the configured API URL; the network call runs on the IO
        // scheduler and results arrive on the main thread.
        RetrofitFactory.instance.createRetrofit(mActivity, AppConfig.getApiUrl(mActivity))
            .create(EmerecApi::class.java)
            .getObject(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<OperationItem>() {
                override fun onSuccess(mapObject: OperationItem?) {
                    if (mapObject != null) {
                        try {
                            // Results for an object other than the one currently requested are ignored
                            if (this@MapObjectDetailFragment.getObjectId() != mapObject.id) {
                                return
                            }

                            // Only the description is put on screen here; the other fields reach
                            // the views through the database write below.
                            val description: String? = mapObject.d

                            if (!description.isNullOrEmpty()) {
                                view?.findViewById<TextView>(ViewIds.description)?.let {
                                    it.visibility = View.VISIBLE
                                    it.text = mapObject.d
                                    // Linkify.ALL turns web URLs, email addresses, phone numbers
                                    // and map addresses in the text into links.
                                    Linkify.addLinks(it, Linkify.ALL)
                                }
                            } else {
                                view
                                    ?.findViewById<TextView>(ViewIds.description)
                                    ?.visibility = View.GONE
                            }

                            exportMapObject(mapObject)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Reached for a null result and for a matching result, including one whose
                    // handling threw.
                    val refreshLayout = view?.findViewById<SwipeRefreshLayout>(ViewIds.object_swipe_refresh)
                    refreshLayout?.setRefreshing(false)
                }

                override fun onError(error: Throwable) {
                    error.printStackTrace()

                    val refreshLayout = view?.findViewById<SwipeRefreshLayout>(ViewIds.object_swipe_refresh)
                    refreshLayout?.setRefreshing(false)
                }
            })
    }

    /**
     * Writes the single item through the DAO's batch upsert, opening the DAO first and calling
     * clear afterwards.
     */
    private fun exportMapObject(mapObject: OperationItem) {
        val mapObjectDao = MapObjectDao(mActivity)
        mapObjectDao.open()
        val items = ArrayList<OperationItem>()
        items.add(mapObject)
        mapObjectDao.upsertAll(items)
        mapObjectDao.clear()
    }

    /**
     * Read by the request subscriber to compare against the response id.
     */
    fun getObjectId(): Long {
        return objectId
    }

    fun setObjectId(newObjectId: Long) {
        objectId = newObjectId
    }

    /**
     * Does nothing until both a position and a map exist; the LatLng equality check avoids moving
     * the camera when it already points exactly at the object.
     */
    private fun moveCameraToObject() {
        val pos = position ?: return
        val map = googleMap ?: return
        val mapPos: LatLng? = map.cameraPosition?.target

        if (mapPos != pos) {
            // Zoom 16 is used for the move and also stored with the position in the preferences.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16f))
            AppPreferences.setMapPosition(mActivity, pos)
            AppPreferences.setMapZoomLevel(mActivity, 16f)
        }
    }

    /**
     * Consumes long clicks so they have no effect.
     */
    private object EmptyMapLongClickListener : GoogleMap.OnMapLongClickListener {
        override fun onMapLongClick(latLng: LatLng) {
        }
    }

    companion object Factory {
        /**
         * Differs from the 0x20 single-object loader so both loaders exist side by side in the
         * fragment's loader manager.
         */
        private const val MAP_OBJECTS_LOADER_ID = 0x21
        private const val ARG_MAP_OBJECT_ID = "ARG_MAP_OBJECT_ID"

        /**
         * Puts the id in the arguments, where onCreate reads it back, including after recreation.
         */
        fun newInstance(mapObjectId: Long): MapObjectDetailFragment =
            MapObjectDetailFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_MAP_OBJECT_ID, mapObjectId)
                }
            }
    }

}
