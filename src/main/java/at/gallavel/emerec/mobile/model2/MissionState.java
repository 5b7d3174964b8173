/*
 * Five mission states, with a lookup from ordinal to constant.
 */
package at.gallavel.emerec.mobile.model2;

public enum MissionState {
    ALERTED,
    JOINED,
    FINISHED,
    ARCHIVED,
    UNDEFINED;

    private static final MissionState[] enumValues = MissionState.values();
    /**
     * Ordinals run from 0 (ALERTED) to 4 (UNDEFINED); anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public static MissionState fromOrdinal(int ordinal) {
        return enumValues[ordinal];
    }
}
