/*
 * Cancels notification id 5 when its timer fires.
 */
package at.gallavel.emerec.mobile

import android.app.NotificationManager
import java.util.TimerTask

class NotificationCancelTask(private val notificationManager: NotificationManager) : TimerTask() {

    override fun run() {
        notificationManager.cancel(5)
    }

}
