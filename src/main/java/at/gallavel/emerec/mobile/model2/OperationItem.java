/*
 * Represents an operation or map object received as JSON, with short field names such as ai, d, l,
 * m, t, ta, ti and ty. Int codes for modification, object type, operation state and response state
 * are stored raw and turned into enums only on request. setSys fills both the list of system
 * values and a key lookup, and containsSysKey and getSysValue depend on that lookup, so setSys
 * must run before them. Subclasses reuse the location and title accessors.
 */
package at.gallavel.emerec.mobile.model2;

import at.gallavel.emerec.mobile.model.GeoLocation;
import at.gallavel.emerec.mobile.model.ResponseState;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class OperationItem {

    /**
     * Exposed only through getA and setA.
     */
    private long assignmentId;
    @Getter @Setter private String ai;
    @Getter @Setter private String arrivalTime;
    @Getter @Setter private List<SysEntry> att;
    @Getter @Setter private String d;
    @SerializedName("documents") private List<ObjectFile> mDocuments;
    @SerializedName("feed") private List<FeedMessage> mFeed;
    @Getter @Setter private long id;
    @Getter @Setter private GeoLocation l;
    /**
     * Read as a ModificationType through modificationType(). It has no Lombok setter, only the
     * explicit setM.
     */
    @Getter private int m;
    @SerializedName("pictures") private List<ObjectFile> mPictures;
    /**
     * Mapped from the JSON key "oos". getOperationState and isOperationActive turn it into a
     * MissionState.
     */
    @SerializedName("oos") private int opOrgState;
    private List<SystemValue> sys;
    /**
     * Derived from sys by setSys. It is null until setSys has been called at least once.
     */
    private HashMap<String, Object> sysDict;
    @Getter @Setter private long t;
    @Getter @Setter private String ta;
    @Getter @Setter private String ti;
    /**
     * Read as an ObjectType through objectType(). AddressItem sets it to SEARCH_RESULT's ordinal.
     */
    @Getter private int ty;
    private int mUnreadFeedCount;
    @Getter @Setter private boolean visible;
    @Getter @Setter private Boolean showFeed;
    @Getter @Setter private Boolean responseSyncFailed;
    @SerializedName("showMobileUserResponseDetails") @Getter @Setter private Boolean showResponseDetails;
    @SerializedName("showMobileUserResponses") @Getter @Setter private Boolean showResponses;
    private int responseState;

    /**
     * Sets flags to false, visible to true and the response state to UNKNOWN. Gson calls a
     * no-argument constructor when one exists, so these defaults hold for any key missing from the
     * JSON.
     */
    public OperationItem() {
        showFeed = false;
        responseSyncFailed = false;
        showResponseDetails = false;
        showResponses = false;
        responseState = ResponseState.UNKNOWN.ordinal();
        visible = true;
    }


    /**
     * Returns false when setSys has never been called, instead of failing on the null map.
     */
    public Boolean containsSysKey(String key) {
        return sysDict != null ? sysDict.containsKey(key) : false;
    }

    public long getA() {
        return assignmentId;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public List<ObjectFile> getDocuments() { return mDocuments; }

    public List<FeedMessage> getFeed() { return mFeed; }

    public MissionState getOperationState() {
        return MissionState.fromOrdinal(opOrgState);
    }

    public List<ObjectFile> getPictures() { return mPictures; }

    public int getResponseState() { return responseState; }

    public List<SystemValue> getSys() {
        return sys;
    }

    /**
     * Requires setSys to have been called first, because sysDict is created only there. A key that
     * is not present yields null.
     */
    public Object getSysValue(String key) {
        return sysDict.get(key);
    }

    public int getUnreadFeedCount() { return mUnreadFeedCount; }

    /**
     * Counts ALERTED, JOINED and UNDEFINED as active. Any other MissionState returns false.
     */
    public boolean isOperationActive() {
        return getOperationState() == MissionState.ALERTED
                || getOperationState() == MissionState.JOINED
                || getOperationState() == MissionState.UNDEFINED;
    }

    public ModificationType modificationType()  { return ModificationType.fromOrdinal(m); }

    public ObjectType objectType()  { return ObjectType.fromOrdinal(ty); }

    public ResponseState responseState() { return ResponseState.fromOrdinal(responseState); }

    public void setA(long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public void setDocuments(List<ObjectFile> value) { this.mDocuments = value; }

    public void setM(int m) { this.m = m; }

    public void setOperationState(int state) {
        this.opOrgState = state;
    }

    public void setPictures(List<ObjectFile> value) { this.mPictures = value; }

    public void setResponseState(int state) { this.responseState = state; }

    // Also rebuilds the key/value lookup used by containsSysKey and getSysValue
    public void setSys(List<SystemValue> sys) {
        this.sys = sys;
        // Each call starts a fresh map, so no keys are left over from an earlier list. A null list
        // leaves the map empty.
        this.sysDict = new HashMap<String, Object>();

        if (this.sys != null) {
            for (SystemValue value : this.sys) {
                // When two entries share a key, the later one in the list wins.
                this.sysDict.put(value.getKey(), value.getValue());
            }
        }
    }

    public void setTy(int ty) {
        this.ty = ty;
    }

    public void setUnreadFeedCount(int value) {
        mUnreadFeedCount = value;
    }

}
