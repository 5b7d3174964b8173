/*
 * Lists the sync kinds: full, geographic-context and reconnect.
 */
package at.gallavel.emerec.mobile.model;

public enum SyncType {
    FULL_OBJECT_SYNC,
    GEOGRAPHIC_CONTEXT_OBJECT_SYNC,
    RECONNECT
}
