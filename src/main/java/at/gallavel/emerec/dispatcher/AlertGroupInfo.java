/*
 * Immutable pair of a group id and a name that can travel through an Android Parcel, with value
 * equality so two instances with the same id and name compare and hash alike. writeToParcel writes
 * the id and then the name, and the nested Creator reads them back in that same order to rebuild
 * an instance.
 */
package at.gallavel.emerec.dispatcher;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class AlertGroupInfo implements Parcelable {

    public static final Parcelable.Creator CREATOR = new Creator();

    private final long groupId;
    private final String groupName;

    public AlertGroupInfo(long id, String name) {
        this.groupId = id;
        this.groupName = name;
    }

    public final long getGroupId() {
        return groupId;
    }

    public final String getGroupName() {
        return groupName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if(this != other) {
            if(other instanceof AlertGroupInfo) {
                AlertGroupInfo info = (AlertGroupInfo)other;
                // Names are compared with Objects.equals, so two null names count as equal.
                if(this.groupId == info.groupId && Objects.equals(this.groupName, info.groupName)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The id hash times 31 plus the name hash mixes both fields; a null name adds zero, which
        // keeps this consistent with equals treating null names as equal.
        int result = Long.hashCode(this.groupId) * 31;
        String name = this.groupName;
        return result + (name != null ? name.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AlertGroupInfo(id=");
        builder.append(this.groupId);
        builder.append(", name=");
        builder.append(this.groupName);
        builder.append(")");
        return builder.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match createFromParcel: the long first, then the string.
        parcel.writeLong(this.groupId);
        parcel.writeString(this.groupName);
    }

    public static final class Creator implements Parcelable.Creator {

        @Override
        public final Object createFromParcel(Parcel in) {
            return new AlertGroupInfo(in.readLong(), in.readString());
        }

        @Override
        public final Object[] newArray(int size) {
            return new AlertGroupInfo[size];
        }
    }
}
