/*
 * Possible states of an invitation: pending, sent, accepted or declined.
 */
package at.gallavel.emerec.mobile.preferences;

public enum InvitationStatus {
    PENDING,
    SENT,
    ACCEPTED,
    DECLINED
}
