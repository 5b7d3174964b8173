/*
 * Carries the app configuration: account and server details, settings, token activation result,
 * feature flags and lists of organisation ids for feeds and operation responses. Flags use Boolean
 * and the collections are plain references, so any of them stays null until it is set.
 */
package at.gallavel.emerec.mobile.model;

import at.gallavel.emerec.mobile.config.TokenActivation;

import java.util.List;

public class AppConfig {
    private AccountInfo account;
    /**
     * Boxed, so it can be null as well as true or false. It has a getter but no setter in this
     * class.
     */
    private Boolean createOperations;
    /**
     * Holds organisation ids as Long values. The list is the caller's own instance, stored by
     * reference.
     */
    private List<Long> feedOrgs;
    private Boolean locationTransmissionPermitted;
    /**
     * The two response organisation lists below have getters only. They stay null unless filled by
     * other means.
     */
    private List<Long> operationResponseDetailOrgs;
    private List<Long> operationResponseOrgs;
    private ServerInfo serverInfo;
    private List<Setting> settings;
    private Boolean showContacts;
    /**
     * Holds a TokenActivation, although the field and its accessors use the name
     * tokenTransmission.
     */
    private TokenActivation tokenTransmission;

    public AccountInfo getAccount() { return account; }
    public Boolean getCreateOperations() { return createOperations; }
    public List<Long> getFeedOrgs() { return feedOrgs; }
    public Boolean getLocationTransmissionPermitted() { return locationTransmissionPermitted; }
    public List<Long> getOperationResponseDetailOrgs() { return operationResponseDetailOrgs; }
    public List<Long> getOperationResponseOrgs() { return operationResponseOrgs; }
    public ServerInfo getServerInfo() { return serverInfo; }
    public List<Setting> getSettings() { return settings; }
    public Boolean getShowContacts() { return showContacts; }
    public TokenActivation getTokenTransmission() { return tokenTransmission; }

    public void setAccount(AccountInfo value) { this.account = value; }
    public void setFeedOrgs(List<Long> value) { this.feedOrgs = value; }
    public void setLocationTransmissionPermitted(Boolean value) { this.locationTransmissionPermitted = value; }
    public void setServerInfo(ServerInfo value) { this.serverInfo = value; }
    public void setSettings(List<Setting> value) { this.settings = value; }
    public void setTokenTransmission(TokenActivation value) { this.tokenTransmission = value; }

}
