/*
 * Creates the notification channel and posts two kinds of notification, invitation and migration,
 * each opening OnboardingActivity on a cleared task with its own action. From Android O, a
 * notification only shows on an existing channel. showInviteNotification therefore relies on the
 * channel_id channel having been created first, through createNotificationChannel or
 * showMigrationNotification. Each notification uses its own PendingIntent request code.
 */
package at.gallavel.emerec.mobile.navigation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity

object NotificationHelper {
    fun createNotificationChannel(context: Context, name: String, description: String, id: String, vibrate: Boolean) {
        // Channels exist only from Android O, and on older versions nothing happens. The channel
        // is silent because its sound is null, and it vibrates only if vibrate is true. Creating
        // an id that already exists leaves its sound and vibration settings unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(id, name, importance)
            channel.setSound(null, null)
            channel.enableVibration(vibrate)
            channel.description = description
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    public fun cancelNotification(context: Context, notificationId: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // notificationId must match the id given to notify, for example 111555 for the migration
        // notification.
        nm.cancel(notificationId)
    }

    public fun showInviteNotification(context: Context, title: String, text: String, notificationId: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // BigTextStyle shows the full text when expanded, setContentText gives the collapsed line,
        // and auto-cancel removes the notification once tapped.
        val mBuilder = NotificationCompat.Builder(context, context.getString(R.string.channel_id)) // Config for Android Oreo
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(0)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
        val newIntent = Intent(context, OnboardingActivity::class.java)
        newIntent.action = "ACTION_INVITE"
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TASK removes the
        // existing task so onboarding starts fresh.
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for this request code and updates its
        // extras if it already exists.
        val mPendingIntent = PendingIntent.getActivity(context, 111444, newIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        mBuilder.setContentIntent(mPendingIntent)
        // From Android O, the channel's vibration setting applies instead of these defaults.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
        // Reusing a notificationId replaces the earlier notification with that id.
        nm.notify(notificationId, mBuilder.build())
    }

    public fun showMigrationNotification(context: Context) {
        val channelName = context.getString(R.string.channel_name)
        val channelDescription = context.getString(R.string.channel_description)
        val channelId = context.getString(R.string.channel_id)
        // Creates the channel first, with vibration on, so the notification below has a channel to
        // post to.
        createNotificationChannel(context, channelName, channelDescription, channelId, true)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // setOngoing keeps the notification from being swiped away, while setAutoCancel still
        // removes it on tap.
        val mBuilder = NotificationCompat.Builder(context, context.getString(R.string.channel_id)) // Config for Android Oreo
                .setContentTitle(context.getString(R.string.migration_notification_title))
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(0)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.migration_notification_text)))
                .setContentText(context.getString(R.string.migration_notification_text))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(true)
        val newIntent = Intent(context, OnboardingActivity::class.java)
        newIntent.action = "ACTION_MIGRATE"
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val mPendingIntent = PendingIntent.getActivity(context, 111445, newIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        mBuilder.setContentIntent(mPendingIntent)
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX)
        // The fixed id means repeated calls replace the same notification, and cancelNotification
        // with 111555 removes it.
        nm.notify(111555, mBuilder.build())
    }
}
