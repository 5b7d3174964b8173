/*
 * Mutable, Serializable holder for one account's id, database device id, device id, organisation
 * id, password, title and demo flag, with one getter and setter per field and no checks.
 */
package at.gallavel.emerec.mobile.model;

import java.io.Serializable;

public class AccountInfo implements Serializable {

    private String accountId;
    private String dbDeviceId;

    /**
     * Boxed Boolean, so it stays null until setDemoOrg is called, and unboxing that null into a
     * boolean throws NullPointerException; its accessors drop the "is" prefix.
     */
    private Boolean isDemoOrg;
    private String deviceId;
    private String organisationId;
    private String password;
    private String title;

    public String getAccountId() {
        return accountId;
    }

    public String getDbDeviceId() {
        return dbDeviceId;
    }

    public Boolean getDemoOrg() {
        return isDemoOrg;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getOrganisationId() {
        return organisationId;
    }

    public String getPassword() {
        return password;
    }

    public String getTitle() {
        return title;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setDbDeviceId(String dbDeviceId) {
        this.dbDeviceId = dbDeviceId;
    }

    public void setDemoOrg(Boolean demoOrg) {
        isDemoOrg = demoOrg;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setOrganisationId(String organisationId) {
        this.organisationId = organisationId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
