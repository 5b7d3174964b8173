/*
 * Mutable batch of OperationItem entries with a timestamp and a complete flag; a new instance
 * reports false, 0 and a null list until the setters run.
 */
package at.gallavel.emerec.mobile.model2;

import java.util.List;

public class ObjectBatch {
    private boolean complete;
    private List<OperationItem> objects;
    private long timestamp;

    public boolean getComplete() {
        return complete;
    }

    public List<OperationItem> getObjects() {
        return objects;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setObjects(List<OperationItem> objects) {
        this.objects = objects;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
