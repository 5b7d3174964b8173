/*
 * Describes the server's time zone state: zone name, offset, a timestamp and a daylight saving
 * flag. The code does not fix the units of offset and timestamp.
 */
package at.gallavel.emerec.mobile.model;

public class TimeZoneInfo {

    /**
     * Primitive fields read false or 0 until set, while zone stays null.
     */
    private boolean daylightSavingTime;
    private long offset;
    private long timestamp;
    private String zone;

    public long getOffset() { return offset; }
    public long getTimestamp() { return timestamp; }
    public String getZone() { return zone; }
    public boolean isDaylightSavingTime() { return daylightSavingTime; }

    public void setDaylightSavingTime(boolean value) { this.daylightSavingTime = value; }
    public void setOffset(long value) { this.offset = value; }
    public void setTimestamp(long value) { this.timestamp = value; }
    public void setZone(String value) { this.zone = value; }

}
