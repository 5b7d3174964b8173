/*
 * Immutable snapshot of one mobile user's reply: user id, response state code, optional estimated
 * arrival text, and name parts with prefix and suffix. equals and hashCode cover the same seven
 * fields, so instances built from equal values act as the same key in maps and sets.
 */
package at.gallavel.emerec.mobile.model;

import androidx.annotation.Nullable;

import java.util.Objects;

public class MobileUserStatus {
    private final String firstName;
    private final String lastName;
    private final long mobileUserId;
    private final String prefix;
    private final int responseState;
    private final String suffix;

    /**
     * The only nullable field; its getter carries the same annotation, so callers must handle
     * null.
     */
    @Nullable
    private final String estimatedArrival;

    public MobileUserStatus (long mobileUserId, String estimatedArrival, int responseState, String firstName, String lastName, String prefix, String suffix) {
        this.mobileUserId = mobileUserId;
        this.estimatedArrival = estimatedArrival;
        this.responseState = responseState;
        this.firstName = firstName;
        this.lastName = lastName;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means an instance of a subclass is never equal to a MobileUserStatus,
        // even with the same values.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MobileUserStatus that = (MobileUserStatus) o;
        // Objects.equals treats two nulls as equal, so a null arrival or name part compares
        // without throwing.
        return mobileUserId == that.mobileUserId && responseState == that.responseState &&
                Objects.equals(estimatedArrival, that.estimatedArrival) &&
                Objects.equals(firstName, that.firstName) &&
                Objects.equals(lastName, that.lastName) &&
                Objects.equals(prefix, that.prefix) &&
                Objects.equals(suffix, that.suffix);
    }

    @Nullable
    public String getEstimatedArrival() {
        return estimatedArrival;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public long getMobileUserId() {
        return mobileUserId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getResponseState() {
        return responseState;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, keeping the hashes of equal objects equal.
        return Objects.hash(mobileUserId, estimatedArrival, responseState, firstName, lastName, prefix, suffix);
    }
}
