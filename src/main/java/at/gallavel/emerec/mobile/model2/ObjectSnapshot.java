/*
 * Snapshot of SyncedObject entries with a timestamp and a completeness flag, all fixed by the
 * constructor, with no setters.
 */
package at.gallavel.emerec.mobile.model2;

import java.util.List;

public final class ObjectSnapshot {
    private final List<SyncedObject> objects;
    private final long timestamp;
    private final boolean complete;

    public ObjectSnapshot(List<SyncedObject> objects, long timestamp, boolean complete) {
        // The list reference is kept as passed, so later changes the caller makes to that list
        // show through getObjects.
        this.objects = objects;
        this.timestamp = timestamp;
        this.complete = complete;
    }

    public boolean getComplete() {
        return complete;
    }

    public List<SyncedObject> getObjects() {
        return objects;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
