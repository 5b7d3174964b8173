/*
 * Maps object types to Google Maps marker icons, their active variants, and the drawable and
 * string resources behind them. A static initializer fills two ordinal-keyed descriptor caches
 * through loadIcons, which builds every descriptor from the two resource-chain methods. The
 * lookups re-run loadIcons whenever a cache they read is still empty, and fall back to the POI
 * entry when a key has no icon. The resource and label methods are plain lookups that touch no
 * shared state.
 */
package at.gallavel.emerec.mobile.navigation;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.model2.ObjectType;
import at.gallavel.emerec.mobile.model2.OperationItem;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.HashMap;
import java.util.Map;

public class MarkerIcons {

    // Map marker icons keyed by ObjectType ordinal.
    private static Map<Integer, BitmapDescriptor> icons = new HashMap<>();
    /**
     * Same ordinal keys as icons, holding the descriptors built from getActiveIconResource.
     */
    private static Map<Integer, BitmapDescriptor> activeIcons = new HashMap<>();

    static {
        // Filled once at class load; the getters retry if this pass left a map empty.
        loadIcons();
    }

    /**
     * The key from getTy() is checked against icons, not activeIcons, to decide between the item's
     * own active icon and the POI one.
     */
    public static BitmapDescriptor getActiveIcon(OperationItem operationItem) {
        // Either map being empty triggers a full reload of both.
        if (icons.isEmpty() || activeIcons.isEmpty()) loadIcons();

        if (icons.get(operationItem.getTy()) != null) {
            return activeIcons.get(operationItem.getTy());
        } else {
            return activeIcons.get(ObjectType.POI.ordinal());
        }
    }

    /**
     * Explicit chain over ten types; POI, any other value and null all fall through to the POI
     * drawable.
     */
    public static int getActiveIconResource(ObjectType type) {
        if (type == ObjectType.CLIENT) {
            return R.drawable.ic_object_type_client_active;
        } else if (type == ObjectType.HYDRANT) {
            return R.drawable.ic_object_type_hydrant_active;
        } else if (type == ObjectType.OPERATION_OBJECT) {
            return R.drawable.ic_object_type_operation_object_active;
        } else if (type == ObjectType.ORGANISATION) {
            return R.drawable.ic_object_type_organisation_active;
        } else if (type == ObjectType.PHOTO) {
            return R.drawable.ic_object_type_photo_active;
        } else if (type == ObjectType.VEHICLE) {
            return R.drawable.ic_object_type_vehicle_active;
        } else if (type == ObjectType.SEARCH_RESULT) {
            return R.drawable.ic_object_type_search_result_active;
        } else if (type == ObjectType.INACTIVE_HYDRANT) {
            return R.drawable.ic_object_type_hydrant_invalid_active;
        } else if (type == ObjectType.UAV) {
            return R.drawable.ic_object_type_drone_active;
        } else if (type == ObjectType.ROBOT) {
            return R.drawable.ic_object_type_robot_active;
        } else {
            return R.drawable.ic_object_type_poi_active;
        }
    }

    /**
     * Takes a raw ordinal, so a value with no cached entry, e.g. one outside the enum's range,
     * gets the POI icon.
     */
    public static BitmapDescriptor getIconByType(int objectType) {
        if(icons.isEmpty()) loadIcons();

        if (icons.get(objectType) != null) {
            return icons.get(objectType);
        } else {
            return icons.get(ObjectType.POI.ordinal());
        }
    }

    /**
     * Same lookup as getIconByType, using the item's getTy() value as the ordinal.
     */
    public static BitmapDescriptor getIcon(OperationItem operationItem) {
        if(icons.isEmpty()) loadIcons();

        if (icons.get(operationItem.getTy()) != null) {
            return icons.get(operationItem.getTy());
        } else {
            return icons.get(ObjectType.POI.ordinal());
        }
    }

    /**
     * Mirrors getActiveIconResource branch for branch, so both caches hold one descriptor per
     * type.
     */
    public static int getIconResource(ObjectType type) {
        if (type == ObjectType.CLIENT) {
            return R.drawable.ic_object_type_client;
        } else if (type == ObjectType.HYDRANT) {
            return R.drawable.ic_object_type_hydrant;
        } else if (type == ObjectType.OPERATION_OBJECT) {
            return R.drawable.ic_object_type_operation_object;
        } else if (type == ObjectType.ORGANISATION) {
            return R.drawable.ic_object_type_organisation;
        } else if (type == ObjectType.PHOTO) {
            return R.drawable.ic_object_type_photo;
        } else if (type == ObjectType.VEHICLE) {
            return R.drawable.ic_object_type_vehicle;
        } else if (type == ObjectType.SEARCH_RESULT) {
            return R.drawable.ic_object_type_search_result;
        } else if (type == ObjectType.INACTIVE_HYDRANT) {
            return R.drawable.ic_object_type_hydrant_invalid;
        } else if (type == ObjectType.UAV) {
            return R.drawable.ic_object_type_drone;
        } else if (type == ObjectType.ROBOT) {
            return R.drawable.ic_object_type_robot;
        } else {
            return R.drawable.ic_object_type_poi;
        }
    }

    /**
     * Uses the same branch order as the icon methods; anything unmatched, including null, gets the
     * POI label.
     */
    public static int getLabelResource(ObjectType type) {
        if (type == ObjectType.CLIENT) {
            return R.string.map_object_type_client;
        } else if (type == ObjectType.HYDRANT) {
            return R.string.map_object_type_hydrant;
        }  else if (type == ObjectType.OPERATION_OBJECT) {
            return R.string.map_object_type_operation_object;
        } else if (type == ObjectType.ORGANISATION) {
            return R.string.map_object_type_organisation;
        } else if (type == ObjectType.PHOTO) {
            return R.string.map_object_type_photo;
        } else if (type == ObjectType.VEHICLE) {
            return R.string.map_object_type_vehicle;
        } else if (type == ObjectType.SEARCH_RESULT) {
            return R.string.map_object_type_search_result;
        } else if (type == ObjectType.INACTIVE_HYDRANT) {
            return R.string.map_object_type_inactive_hydrant;
        } else if (type == ObjectType.UAV) {
            return R.string.map_object_type_uav;
        } else if (type == ObjectType.ROBOT) {
            return R.string.map_object_type_robot;
        } else {
            return R.string.map_object_type_poi;
        }
    }

    /**
     * Puts into the existing maps without clearing them, so a reload overwrites entries by
     * ordinal.
     */
    private static void loadIcons() {
        for(ObjectType type: ObjectType.values()) {
            // The try sits inside the loop so one failing type is skipped while the rest still
            // load; that type then resolves to POI in getIcon and getIconByType.
            try {
                icons.put(type.ordinal(), BitmapDescriptorFactory.fromResource(getIconResource(type)));
                activeIcons.put(type.ordinal(), BitmapDescriptorFactory.fromResource(getActiveIconResource(type)));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
