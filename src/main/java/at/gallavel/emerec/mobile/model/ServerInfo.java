/*
 * Pairs the server's API version string with its time zone details.
 */
package at.gallavel.emerec.mobile.model;

public class ServerInfo {
    private String apiVersion;
    private TimeZoneInfo timeInfo;

    public String getApiVersion() { return apiVersion; }
    public TimeZoneInfo getTimeInfo() { return timeInfo; }

    public void setApiVersion(String value) { this.apiVersion = value; }
    public void setTimeInfo(TimeZoneInfo value) { this.timeInfo = value; }

}
