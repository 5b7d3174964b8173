package at.gallavel.emerec.mobile.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled by AlarmScheduler while the heartbeat alarm is armed; arms it again after a reboot.
 */
public final class EmerecBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AlarmScheduler.INSTANCE.scheduleAlarm(context);
        }
    }
}
