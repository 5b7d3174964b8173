/*
 * Mutable value type for one position reading, with field-by-field equality and a matching hash.
 */
package at.gallavel.emerec.mobile.model;

import java.util.Objects;

/**
 * A position as the server sends and takes it: x is the longitude, y the latitude, z the altitude,
 * t the time of the fix, a accuracy, s speed, b bearing, p provider, c the time of conversion, v valid.
 */
public class GeoLocation {
    private long t;
    private double x;
    private double y;
    private double z;
    private float a;
    private float s;
    private float b;
    private String p;
    private long c;
    private String deviceId;
    /**
     * Plain data; nothing here derives it from the other fields.
     */
    private boolean v;

    public long getT() { return t; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getA() { return a; }
    public float getS() { return s; }
    public float getB() { return b; }
    public String getP() { return p; }
    public long getC() { return c; }
    public String getDeviceId() { return deviceId; }
    /**
     * getV and isValid return the same field, so callers of either see the same flag.
     */
    public boolean getV() { return v; }
    public boolean isValid() { return v; }

    public void setT(long value) { this.t = value; }
    public void setX(double value) { this.x = value; }
    public void setY(double value) { this.y = value; }
    public void setZ(double value) { this.z = value; }
    public void setA(float value) { this.a = value; }
    public void setS(float value) { this.s = value; }
    public void setB(float value) { this.b = value; }
    public void setP(String value) { this.p = value; }
    public void setC(long value) { this.c = value; }
    public void setDeviceId(String value) { this.deviceId = value; }
    public void setV(boolean value) { this.v = value; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoLocation)) return false;
        GeoLocation l = (GeoLocation) o;
        // Double.compare and Float.compare treat NaN as equal to NaN and tell 0.0 from -0.0,
        // unlike ==. For example, two locations with x NaN are equal, but one with x 0.0 and one
        // with x -0.0 are not.
        return t == l.t && Double.compare(x, l.x) == 0 && Double.compare(y, l.y) == 0
                && Double.compare(z, l.z) == 0 && Float.compare(a, l.a) == 0 && Float.compare(s, l.s) == 0
                && Float.compare(b, l.b) == 0 && c == l.c && v == l.v
                && Objects.equals(p, l.p) && Objects.equals(deviceId, l.deviceId);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the numbers, and their hash codes follow the same NaN and zero rules,
        // so equal objects hash alike. Every field is mutable and hashed, so changing one while
        // the object is a HashMap key or in a HashSet makes it unfindable there.
        return Objects.hash(t, x, y, z, a, s, b, p, c, deviceId, v);
    }
}
