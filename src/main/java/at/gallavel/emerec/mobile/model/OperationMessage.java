/*
 * Mutable message tied to an operation id, built from a feed message's text and attachment type
 * plus the sending device id and the creation time; setters can change every field afterwards.
 */
package at.gallavel.emerec.mobile.model;

import at.gallavel.emerec.mobile.model2.FeedMessage;

/// A message posted to an operation.
public class OperationMessage {
    private long operationId;
    private long timestamp;
    private String message;
    private int attachmentType;
    private String deviceId;

    /// Create an operation message from a feed message, stamped with the current time
    public OperationMessage(long operationId, FeedMessage feedMessage, String deviceId) {
        this.operationId = operationId;
        // Wall-clock time in milliseconds since the epoch, taken when the message is constructed.
        this.timestamp = System.currentTimeMillis();
        this.message = feedMessage.getMessage();
        if (feedMessage.getAttachment() != null) {
            this.attachmentType = feedMessage.getAttachment().getType();
        } else {
            // -1 marks a message without attachment, so a text-only feed message yields
            // attachmentType -1.
            this.attachmentType = -1;
        }
        this.deviceId = deviceId;
    }


    public int getAttachmentType() {
        return attachmentType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getMessage() {
        return message;
    }

    public long getOperationId() {
        return operationId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setAttachmentType(int type) {
        attachmentType = type;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOperationId(long operationId) {
        this.operationId = operationId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
