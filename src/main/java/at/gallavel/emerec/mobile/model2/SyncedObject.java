/*
 * Value object whose eleven final fields are all set by one constructor and returned raw by short
 * getters; equals and hashCode both cover every field, so equal instances hash alike. The int
 * fields m and ty hold enum ordinals: modificationType and objectType decode them, with objectType
 * falling back to POI on a bad value while modificationType throws.
 */
package at.gallavel.emerec.mobile.model2;

import at.gallavel.emerec.mobile.model.GeoLocation;
import java.util.List;
import java.util.Objects;

public final class SyncedObject {
    public static final String SYS_KEY_ADDRESS = "ADDRESS";

    private final long id;
    private final long a;
    private final String d;
    private final long t;
    private final String ai;
    private final GeoLocation l;
    private final int m; //stored as int - use modificationType accessor instead
    private final String ta;
    private final String ti;
    private final int ty; //stored as int - use objectType accessor instead
    private final List<SystemValue> sysvalues;

    /**
     * Parameters map to fields in order: updatedTimestamp to a, description to d, time to t,
     * additionalInfo to ai, location to l, modification to m, subtitle to ta, title to ti, type to
     * ty.
     */
    public SyncedObject(long id, long updatedTimestamp, String description, long time, String additionalInfo, GeoLocation location, int modification, String subtitle, String title, int type, List<SystemValue> sysvalues) {
        this.id = id;
        this.a = updatedTimestamp;
        this.d = description;
        this.t = time;
        this.ai = additionalInfo;
        this.l = location;
        this.m = modification;
        this.ta = subtitle;
        this.ti = title;
        this.ty = type;
        // The sysvalues list is kept by reference, so the final field does not stop changes made
        // through the caller's list.
        this.sysvalues = sysvalues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means only exact SyncedObject instances match; Objects.equals
        // lets any reference field be null on both sides.
        if (o == null || getClass() != o.getClass()) return false;
        SyncedObject that = (SyncedObject) o;
        return id == that.id &&
                a == that.a &&
                t == that.t &&
                m == that.m &&
                ty == that.ty &&
                Objects.equals(d, that.d) &&
                Objects.equals(ai, that.ai) &&
                Objects.equals(l, that.l) &&
                Objects.equals(ta, that.ta) &&
                Objects.equals(ti, that.ti) &&
                Objects.equals(sysvalues, that.sysvalues);
    }

    public long getA() {
        return a;
    }

    public String getAi() {
        return ai;
    }

    public String getD() {
        return d;
    }

    public long getId() {
        return id;
    }

    public GeoLocation getL() {
        return l;
    }

    public int getM() {
        return m;
    }

    public List<SystemValue> getSysvalues() {
        return sysvalues;
    }

    public long getT() {
        return t;
    }

    public String getTa() {
        return ta;
    }

    public String getTi() {
        return ti;
    }

    public int getTy() {
        return ty;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects always give the same hash
        // code.
        return Objects.hash(id, a, d, t, ai, l, m, ta, ti, ty, sysvalues);
    }

    public ModificationType modificationType() {
        // An m of 1 yields MODIFIED; values outside 0 to 2 throw from the array lookup.
        return ModificationType.fromOrdinal(m);
    }

    public ObjectType objectType() {
        // A ty of 3 yields PHOTO; out-of-range values are reported and become POI.
        return ObjectType.fromOrdinal(ty);
    }
}
