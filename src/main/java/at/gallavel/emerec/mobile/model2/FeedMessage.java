/*
 * Represents one feed message with an author, text, timestamp, id and an optional media
 * attachment. Gson maps the JSON keys named in @SerializedName onto the m-prefixed fields. clone
 * gives callers a copy they can change without touching the original's primitive and reference
 * fields.
 */
package at.gallavel.emerec.mobile.model2;

import at.gallavel.emerec.mobile.model.AccountInfo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FeedMessage implements Serializable, Cloneable {

    /**
     * The attachment is null when the message has none.
     */
    @SerializedName("attachment") private MediaAttachment mAttachment;
    @SerializedName("user") private AccountInfo mAuthor;
    @SerializedName("id") private long mId;
    @SerializedName("message") private String mMessage;
    /**
     * Stored as a raw long. The code gives it no unit.
     */
    @SerializedName("timestamp") private long mTimestamp;

    /**
     * Object.clone makes a shallow copy. The clone therefore shares the same MediaAttachment and
     * AccountInfo instances, while its id, timestamp and message reference are copied.
     */
    @Override
    public Object clone() {
        Object newObj = null;

        try {
            // This class implements Cloneable, so Object.clone does not throw here. newObj would
            // stay null only if it did.
            newObj = super.clone();
        } catch (CloneNotSupportedException e) {
            // Throws only when clonable interface is not implemented
        }

        return newObj;
    }

    public MediaAttachment getAttachment() { return mAttachment; }
    public AccountInfo getAuthor() { return mAuthor; }
    public long getId() { return mId; }
    public String getMessage() { return mMessage; }
    public long getTimestamp() { return mTimestamp; }

    public void setAttachment(MediaAttachment value) { this.mAttachment = value; }
    public void setAuthor(AccountInfo value) { this.mAuthor = value; }
    public void setId(long value) { this.mId = value; }
    public void setMessage(String value) { this.mMessage = value; }
    public void setTimestamp(long value) { this.mTimestamp = value; }

}
