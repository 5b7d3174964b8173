/*
 * Lists the token activation error codes in ordinal order, so each constant's position is its
 * numeric code.
 */
package at.gallavel.emerec.mobile.config;

public enum TokenError {
    NO_ERROR,
    UNDEFINED_ERROR,
    INVALID_MOBILE_ID,
    TOKEN_NOT_FOUND,
    TOKEN_NO_RIGHTS,
    TOKEN_INVALID_LICENSE_DATES,
    TOKEN_NOT_YET_VALID,
    TOKEN_EXPIRED,
    TOKEN_NO_REMAINING_ACTIVATIONS,
    TOKEN_ALREADY_SHOT,
    MOBILE_TOKEN_ADD_FAILED,
    MOBILE_TOKEN_DELETE_FAILED,
    MOBILE_ADD_FAILED;

    /**
     * Cached once, because values() builds a new array on every call.
     */
    private static final TokenError[] enumValues = values();

    /**
     * Any index below 0 or above 12 falls back to UNDEFINED_ERROR.
     */
    public static TokenError fromOrdinal(int index) {
        if (index >= 0 && index < enumValues.length)
            return enumValues[index];
        return UNDEFINED_ERROR;
    }
}
