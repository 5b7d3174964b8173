/*
 * Mutable record of a device registration: client timestamp, device id, registration id and a
 * registered flag. Fields left unset default to 0, null and false.
 */
package at.gallavel.emerec.mobile.model;

public class RegistrationInfo {

    private long clientTimestamp;
    private String deviceId;
    private String registrationId;
    /**
     * Primitive boolean, so the state is never null; its getter is getRegistrationState, not an
     * "is" method.
     */
    private boolean registrationState;

    public long getClientTimestamp() {
        return clientTimestamp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public boolean getRegistrationState() {
        return registrationState;
    }

    public void setClientTimestamp(long clientTimestamp) {
        this.clientTimestamp = clientTimestamp;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setRegistrationState(boolean registrationState) {
        this.registrationState = registrationState;
    }
}
