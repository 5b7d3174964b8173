/*
 * Shows a dialog for choosing the map type and which object types the map filters, saving each
 * change to AppPreferences as soon as it is made. onCreateDialog preselects one of three map type
 * buttons from the stored type. It then parses the stored filter string into objectFilterList, and
 * only after that builds the list items, because each item's visibility is read from that list.
 * The adapter reports changes through onSelectionChanged, which stores the new list and forwards
 * it to the hosting MainActivity through Listener.
 */
package at.gallavel.emerec.mobile.view

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.model.ObjectTypeItem
import at.gallavel.emerec.mobile.model2.ObjectType
import at.gallavel.emerec.mobile.navigation.AppPreferences
import com.google.android.gms.maps.GoogleMap

class ObjectTypeFilterDialog : DialogFragment(), ObjectTypeAdapter.SelectionListener {
    /**
     * Set in onCreateDialog from the host activity. Every filter or map type change is reported
     * here.
     */
    lateinit var listener: Listener
    /**
     * Object types held by the filter: an item counts as visible only when its type is absent from
     * this list. It is filled from preferences in onCreateDialog and replaced wholesale by
     * onSelectionChanged.
     */
    lateinit var objectFilterList: ArrayList<ObjectType>
    lateinit var objectTypeListAdapter: ObjectTypeAdapter

    /**
     * Builds nine items in a fixed order, each with a label, an icon and a visibility flag taken
     * from objectFilterList, so that list must already be loaded. Example: with a stored filter of
     * "POI, UAV", the POI and UAV items get isVisible false and the other seven get true.
     */
    private fun buildObjectTypeItems(): ArrayList<ObjectTypeItem> {
        val items = arrayListOf<ObjectTypeItem>()

        var type = ObjectType.HYDRANT

        var text = getString(R.string.map_object_type_hydrant)
        var isVisible = !objectFilterList.contains(type)
        var drawable = R.drawable.ic_object_type_hydrant

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        type = ObjectType.INACTIVE_HYDRANT
        text = getString(R.string.map_object_type_inactive_hydrant)
        isVisible = !objectFilterList.contains(type)
        drawable = R.drawable.ic_object_type_hydrant_invalid

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        type = ObjectType.POI
        text = getString(R.string.map_object_type_poi)
        isVisible = !objectFilterList.contains(type)
        drawable = R.drawable.ic_object_type_poi

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        type = ObjectType.VEHICLE
        text = getString(R.string.map_object_type_vehicle)
        isVisible = !objectFilterList.contains(type)
        drawable = R.drawable.ic_object_type_vehicle

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        type = ObjectType.UAV
        text = getString(R.string.map_object_type_uav)
        isVisible = !objectFilterList.contains(type)
        drawable = R.drawable.ic_object_type_drone

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        type = ObjectType.ROBOT
        text = getString(R.string.map_object_type_robot)
        isVisible = !objectFilterList.contains(type)
        drawable = R.drawable.ic_object_type_robot

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        type = ObjectType.CLIENT
        text = getString(R.string.map_object_type_client)
        isVisible = !objectFilterList.contains(type)
        drawable = R.drawable.ic_object_type_client

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        type = ObjectType.OPERATION_OBJECT
        text = getString(R.string.map_object_type_operation_object)
        isVisible = !objectFilterList.contains(type)
        drawable = R.drawable.ic_object_type_operation_object

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        type = ObjectType.ORGANISATION
        text = getString(R.string.map_object_type_organisation)
        isVisible = !objectFilterList.contains(type)
        drawable = R.drawable.ic_object_type_organisation

        items.add(ObjectTypeItem(type, text, drawable, isVisible))

        return items
    }

    override fun onSelectionChanged() {
        objectFilterList = objectTypeListAdapter.selectedTypes
        // ArrayList.toString gives "[POI, UAV]". Stripping the brackets leaves "POI, UAV", which
        // onCreateDialog splits on commas and trims back into enum names.
        AppPreferences.setMapObjectFilters(activity, objectFilterList.toString().replace("[", "").replace("]", ""))
        listener.onObjectFiltersChanged(objectFilterList)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Preferences, inflation and the listener all need the host activity, so creation fails
        // fast without one.
        val activity = activity ?: throw IllegalStateException("Activity cannot be null")

        // The cast throws ClassCastException if any other activity hosts the dialog.
        listener = activity as MainActivity
        // Starts empty so each creation rebuilds the filter from preferences rather than keeping
        // earlier contents.
        objectFilterList = arrayListOf()

        val builder = AlertDialog.Builder(activity)
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_object_type, null)

        val recyclerView = view.findViewById<RecyclerView>(R.id.mapObjectListView)

        // Any stored value other than these three leaves every button unselected.
        when (AppPreferences.getMapType(activity)) {
            GoogleMap.MAP_TYPE_HYBRID -> view.findViewById<TextView>(ViewIds.mapTypeHybridBtn).setSelected(true)
            GoogleMap.MAP_TYPE_NORMAL -> view.findViewById<TextView>(ViewIds.mapTypeDefaultBtn).setSelected(true)
            GoogleMap.MAP_TYPE_TERRAIN -> view.findViewById<TextView>(ViewIds.mapTypeTerrainBtn).setSelected(true)
        }

        // Each map type button acts only when it is not already selected. It then selects itself,
        // clears the other two, stores its type and notifies the listener with the unchanged
        // filter list.
        view.findViewById<TextView>(ViewIds.mapTypeDefaultBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View) {
                if (!view.findViewById<TextView>(ViewIds.mapTypeDefaultBtn).isSelected) {
                    view.findViewById<TextView>(ViewIds.mapTypeDefaultBtn).isSelected = true
                    view.findViewById<TextView>(ViewIds.mapTypeHybridBtn).isSelected = false
                    view.findViewById<TextView>(ViewIds.mapTypeTerrainBtn).isSelected = false

                    AppPreferences.setMapType(activity, GoogleMap.MAP_TYPE_NORMAL)
                    listener.onObjectFiltersChanged(objectFilterList)
                }
            }
        })

        view.findViewById<TextView>(ViewIds.mapTypeHybridBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View) {
                if (!view.findViewById<TextView>(ViewIds.mapTypeHybridBtn).isSelected) {
                    view.findViewById<TextView>(ViewIds.mapTypeDefaultBtn).isSelected = false
                    view.findViewById<TextView>(ViewIds.mapTypeHybridBtn).isSelected = true
                    view.findViewById<TextView>(ViewIds.mapTypeTerrainBtn).isSelected = false

                    AppPreferences.setMapType(activity, GoogleMap.MAP_TYPE_HYBRID)
                    listener.onObjectFiltersChanged(objectFilterList)
                }
            }
        })

        view.findViewById<TextView>(ViewIds.mapTypeTerrainBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View) {
                if (!view.findViewById<TextView>(ViewIds.mapTypeTerrainBtn).isSelected) {
                    view.findViewById<TextView>(ViewIds.mapTypeDefaultBtn).isSelected = false
                    view.findViewById<TextView>(ViewIds.mapTypeHybridBtn).isSelected = false
                    view.findViewById<TextView>(ViewIds.mapTypeTerrainBtn).isSelected = true

                    AppPreferences.setMapType(activity, GoogleMap.MAP_TYPE_TERRAIN)
                    listener.onObjectFiltersChanged(objectFilterList)
                }
            }
        })

        // Splits the stored string on commas, trims whitespace and control characters, and maps
        // each name to an ObjectType. An empty stored string yields a single empty piece, which is
        // skipped. A name matching no ObjectType makes valueOf throw IllegalArgumentException.
        for (value in AppPreferences.getMapObjectFilters(activity).split(",".toRegex()).toTypedArray()) {
            if (!value.isNullOrEmpty()) {
                objectFilterList.add(ObjectType.valueOf(value.trim { it <= ' ' }))
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // Registering this dialog as the adapter's listener routes selection changes to
        // onSelectionChanged.
        objectTypeListAdapter = ObjectTypeAdapter(buildObjectTypeItems(), activity).also { adapter ->
            adapter.listener = this@ObjectTypeFilterDialog
        }

        recyclerView.adapter = objectTypeListAdapter
        recyclerView.isNestedScrollingEnabled = false

        builder.setView(view)
                // Changes are applied as they are made; the button only closes the dialog.
                .setPositiveButton(R.string.ok_label) { dialog: DialogInterface, value: Int ->
                }

        return builder.create() ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface Listener {
        fun onObjectFiltersChanged(objectFilters: ArrayList<ObjectType>)
    }
}
