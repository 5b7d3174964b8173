/*
 * Holds a Context and, on each sendHeartbeats call, broadcasts two fixed heartbeat intents in
 * turn; both intents are built once per instance and reused for every call.
 */
package at.gallavel.emerec.mobile.alarms;

import android.content.Context;
import android.content.Intent;

public final class HeartbeatBroadcaster {
    private Context context;
    private Intent gtalkHeartbeat = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
    private Intent mcsHeartbeat = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");

    public HeartbeatBroadcaster(Context mContext) {
        this.context = mContext;
    }

    public final void sendHeartbeats() {
        context.sendBroadcast(gtalkHeartbeat);
        context.sendBroadcast(mcsHeartbeat);
    }
}
