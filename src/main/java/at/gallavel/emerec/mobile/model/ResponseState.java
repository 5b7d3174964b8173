/*
 * Reply states, decoded from stored ordinals by fromOrdinal.
 */
package at.gallavel.emerec.mobile.model;

public enum ResponseState {
    UNKNOWN,
    COMING,
    COMING_LATER,
    NOT_COMING;

    /**
     * Cached because values() returns a new array on each call.
     */
    private static final ResponseState[] enumValues = values();

    /**
     * Out-of-range input falls back: 2 gives COMING_LATER, while -1 or 4 give UNKNOWN.
     */
    public static ResponseState fromOrdinal(int ordinal) {
        if ( ordinal < 0 || ordinal >= enumValues.length ) {
            return UNKNOWN;
        } else {
            return enumValues[ordinal];
        }
    }
}
