/*
 * Holds a media attachment's metadata: id, type code, content and preview URLs, and a data string.
 * A local file stream can be attached but is never serialized.
 */
package at.gallavel.emerec.mobile.model2;

import com.google.gson.annotations.SerializedName;

import java.io.FileInputStream;
import java.io.Serializable;

public class MediaAttachment implements Serializable {

    /**
     * The int codes expected in mType. A value outside 0 to 3 has no matching constant here.
     */
    public static final int TYPE_UNKNOWN = 0x00;
    public static final int TYPE_IMAGE = 0x01;
    public static final int TYPE_VIDEO = 0x02;
    public static final int TYPE_AUDIO = 0x03;

    @SerializedName("contentUrl") private String mContentUrl;
    /**
     * Mapped from the JSON key "data". The code does not fix its encoding.
     */
    @SerializedName("data") private String mData;
    /**
     * Marked transient, so Java serialization skips it. Gson also skips transient fields by
     * default, which means the stream exists only in memory and reads null after deserializing.
     */
    private transient FileInputStream mDataStream;
    @SerializedName("id") private long mId;
    @SerializedName("previewUrl") private String mPreviewUrl;
    /**
     * Primitive, so it defaults to 0, which is TYPE_UNKNOWN, when the JSON has no "type" key.
     */
    @SerializedName("type") private int mType;

    public String getContentUrl() { return mContentUrl; }
    public String getData() { return mData; }
    public FileInputStream getDataStream() { return mDataStream; }
    public long getId() { return mId; }
    public String getPreviewUrl() { return mPreviewUrl; }
    public int getType() { return mType; }

    public void setContentUrl(String value) { this.mContentUrl = value; }
    public void setData(String value) { this.mData = value; }
    public void setDataStream(FileInputStream value) { this.mDataStream = value; }
    public void setId(long value) { this.mId = value; }
    public void setPreviewUrl(String value) { this.mPreviewUrl = value; }
    public void setType(int value) { this.mType = value; }

}
