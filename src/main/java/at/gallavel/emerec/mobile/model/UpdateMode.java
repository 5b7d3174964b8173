/*
 * Lists the update modes: polling or push.
 */
package at.gallavel.emerec.mobile.model;

public enum UpdateMode {
    POLLING,
    PUSH
}
