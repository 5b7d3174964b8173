/*
 * Eleven object kinds, with an ordinal lookup that never throws to its caller.
 */
package at.gallavel.emerec.mobile.model2;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public enum ObjectType {
    OPERATION_OBJECT,
    HYDRANT,
    POI,
    PHOTO,
    VEHICLE,
    CLIENT,
    ORGANISATION,
    SEARCH_RESULT,
    INACTIVE_HYDRANT,
    UAV,
    ROBOT;

    private static final ObjectType[] enumValues = ObjectType.values();
    /**
     * Any ordinal outside 0 to 10, for example 11 or -1, makes the array access throw; the
     * exception is reported to Crashlytics and POI is returned instead.
     */
    public static ObjectType fromOrdinal(int ordinal) {
        ObjectType type = POI;
        try {
            type = enumValues[ordinal];
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return type;
    }
}
