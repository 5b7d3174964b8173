/*
 * Schedules one wake-up broadcast to AlarmReceiver two minutes ahead on the elapsed-realtime
 * clock, then enables EmerecBootReceiver. disableBootReceiver turns that receiver back off. On M
 * and later the alarm uses the exact, idle-allowed call.
 */
package at.gallavel.emerec.mobile.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

object AlarmScheduler {

    /**
     * DONT_KILL_APP keeps the app's process running while the component state changes.
     */
    private fun enableBootReceiver(context: Context) {
        val receiver = ComponentName(context, EmerecBootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    fun disableBootReceiver(context: Context) {
        val receiver = ComponentName(context, EmerecBootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    fun scheduleAlarm(context: Context) {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 with the same explicit intent yields the same PendingIntent each time, so
        // a new call replaces the pending alarm instead of adding another.
        val alarmIntent = PendingIntent.getBroadcast(context, 0, Intent(context, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000 * 120, alarmIntent) // 2 minutes
        } else {
            // Wakes up the device in Idle Mode
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 1000 * 120, alarmIntent)
        }

        // Enable boot receiver after alarm is scheduled
        enableBootReceiver(context)
    }
}
