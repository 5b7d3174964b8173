/*
 * On each alarm broadcast, sends the heartbeat broadcasts and then schedules the next alarm, so
 * the alarms repeat as a chain.
 */
package at.gallavel.emerec.mobile.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new HeartbeatBroadcaster(context).sendHeartbeats();
        AlarmScheduler.INSTANCE.scheduleAlarm(context);
    }
}
