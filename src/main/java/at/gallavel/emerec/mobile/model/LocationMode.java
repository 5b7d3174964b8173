/*
 * Lists the two location modes, ACCURATE and REALTIME.
 */
package at.gallavel.emerec.mobile.model;

public enum LocationMode {
    ACCURATE,
    REALTIME
}
