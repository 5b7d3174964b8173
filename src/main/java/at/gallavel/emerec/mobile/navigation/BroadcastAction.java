/*
 * Names the app's broadcast intents. Each constant carries the full action string under the app
 * package prefix, and getAction supplies it for building or filtering intents, so senders and
 * receivers match on the same text.
 */
package at.gallavel.emerec.mobile.navigation;

public enum BroadcastAction {

    STARTUP_FINISHED("at.gallavel.emerec.mobile.STARTUP_FINISHED"),
    LOCATION_TRANSMISSION_CHANGED("at.gallavel.emerec.mobile.LOCATION_TRANSMISSION_CHANGED"),
    SYNC_FINISHED("at.gallavel.emerec.mobile.SYNC_FINISHED"),
    OPERATION_ARRIVED("at.gallavel.emerec.mobile.OPERATION_ARRIVED"),
    LOGOUT_REQUESTED("at.gallavel.emerec.mobile.LOGOUT_REQUESTED"),
    TOKEN_CHANGED("at.gallavel.emerec.mobile.TOKEN_CHANGED"),
    APP_SET_TO_FOREGROUND("at.gallavel.emerec.mobile.APP_SET_TO_FOREGROUND"),
    APP_SET_TO_BACKGROUND("at.gallavel.emerec.mobile.APP_SET_TO_BACKGROUND"),
    IS_DEMO_ORG_CHANGED("at.gallavel.emerec.mobile.IS_DEMO_ORG_CHANGED"),
    CONFIRMATION_STATUS_CHANGED("at.gallavel.emerec.mobile.CONFIRMATION_STATUS_CHANGED"),
    RECONNECT_FINISHED("at.gallavel.emerec.mobile.RECONNECT_FINISHED"),
    UPDATE_OPERATION_LIST("at.gallavel.emerec.mobile.UPDATE_OPERATION_LIST")

    ;

    private String action;

    BroadcastAction(String action) {

        // Set once per constant at class initialisation and never reassigned.
        this.action = action;
    }

    /**
     * Match intent actions on this value, not on name(), which lacks the package prefix.
     */
    public String getAction() {
        return action;
    }
}
