/*
 * Checks that scheduling the heartbeat alarm arms it two minutes ahead and enables
 * EmerecBootReceiver. Firing the alarm must broadcast the GTALK and MCS heartbeat actions and arm
 * it again, and a boot broadcast must re-arm it until the receiver is disabled. armed() is the
 * shared check on the next scheduled alarm.
 */
package at.gallavel.emerec.mobile.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The FCM heartbeat alarm and the boot receiver that re-arms it. */
@RunWith(RobolectricTestRunner.class)
public class HeartbeatAlarmTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ComponentName bootReceiver = new ComponentName(app, EmerecBootReceiver.class);

    private ShadowAlarmManager.ScheduledAlarm armed() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 120_000 ms is two minutes past the current elapsed time. The exact match holds only
        // because the test never advances the clock between scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + 120_000, alarm.getTriggerAtMs());
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    @Test
    public void alarmSendsHeartbeatsAndArmsItselfAgain() throws Exception {
        AlarmScheduler.INSTANCE.scheduleAlarm(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(bootReceiver));

        armed().operation.send();
        // Sending the PendingIntent queues the broadcast; idling the main looper delivers it to
        // AlarmReceiver.
        ShadowLooper.idleMainLooper();
        List<String> sent = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
        assertEquals(true, sent.contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
        assertEquals(true, sent.contains("com.google.android.intent.action.MCS_HEARTBEAT"));
        // The receiver must have scheduled the next alarm with the same two-minute timing.
        armed();
    }

    @Test
    public void bootArmsTheAlarmAgainUntilDisabled() {
        new EmerecBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        armed();

        AlarmScheduler.INSTANCE.disableBootReceiver(app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(bootReceiver));
    }
}
