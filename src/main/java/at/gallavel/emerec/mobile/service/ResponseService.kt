/*
 * Sends a user's response state for an operation to the API from a short-lived foreground service.
 * onStartCommand reads the state and operation ID from the intent and shows an indeterminate
 * progress notification. It then removes the notification whose ID is derived from the operation
 * ID, logs an analytics event and calls sendResponse. On success the state is written to the
 * operation's content-provider row. On failure the sync is marked failed and an error notification
 * is posted under the same derived ID; in both cases the service stops itself.
 */
package at.gallavel.emerec.mobile.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.NotificationCompat

import at.gallavel.emerec.feed.OperationDetailActivity
import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.SplashActivity
import at.gallavel.emerec.mobile.model.OperationStatus
import at.gallavel.emerec.mobile.model.ResponseState
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.StartupSync
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory

import com.google.firebase.analytics.FirebaseAnalytics

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ResponseService : Service() {

    /**
     * Fixed ID for the progress notification that is shown while a response is being sent.
     */
    private val notificationId = 1222

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun cancelNotification(notifyId: Int) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notifyId)
    }

    /**
     * Both builders call this before building; the channel is silent and does not vibrate.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("tts_channel",
                getString(R.string.channel_voice_output_name),
                                                          NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.enableVibration(false)
            notificationChannel.setSound(null, null)
            notificationChannel.description = getString(R.string.channel_voice_output_description)
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * objectId becomes both the request code and an extra, so each operation gets its own
     * PendingIntent and FLAG_UPDATE_CURRENT does not replace another operation's extras.
     */
    private fun buildErrorNotification(objectId: Long): Notification {
        createNotificationChannel()
        val intent = Intent(baseContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("isFeedEntry", false)
            putExtra("notificationArrived", true)
            putExtra("objectID", objectId)
        }
        val pIntent = PendingIntent.getActivity(this, Math.abs(objectId.toInt()), intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, "tts_channel")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentText(getString(R.string.operation_response_error_text))
            .setContentTitle(getString(R.string.operation_response_error_title))
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(getString(R.string.operation_response_error_text)))
            .setContentIntent(pIntent)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .build()
    }

    /**
     * Shows an indeterminate progress bar; a tap opens SplashActivity with ACTION_INVITE in a
     * fresh task.
     */
    private fun buildInviteNotification(): Notification {
        createNotificationChannel()
        val intent =
            Intent(baseContext, SplashActivity::class.java).setAction("ACTION_INVITE").apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        val pIntent = PendingIntent.getActivity(applicationContext, 0, intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, "tts_channel")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(
                    "")
            .setProgress(100, 0, true)
            .setContentIntent(pIntent)
            .setWhen(System.currentTimeMillis())
            .build()
    }

    private fun sendResponse(status: OperationStatus) {
        val url = AppConfig.getApiUrl(this)

        // retry(2) resubscribes up to twice, giving three attempts in total; the network call runs
        // on the io scheduler and the callbacks run on the main thread.
        RetrofitFactory.instance.createRetrofit(this, url)
            .create(EmerecApi::class.java)
            .postResponseState(status)
            .retry(2)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<Void?>() {
                override fun onSuccess(v: Void?) {
                    // Only a confirmed post updates the local row.
                    saveResponseState(status.responseState(), status.operationId)
                    stopSelf()
                }

                override fun onError(ex: Throwable) {
                    ex.printStackTrace()
                    // Records the failure so that the response can be retried later.
                    StartupSync.instance.markResponseSyncFailed(this@ResponseService,
                                                                status.operationId,
                                                                true)
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Uses the same ID that onStartCommand cancelled, so the error replaces that
                    // operation's notification.
                    notificationManager.notify(Math.abs(status.operationId.toInt()),
                                               buildErrorNotification(status.operationId))
                    stopSelf()
                }

            })
    }

    private fun saveResponseState(state: ResponseState, operationId: Long) {
        val contentResolver = contentResolver
        // Updates the single row for this operation, clears the sync-failed flag and nulls
        // arrival_time.
        val objectUri = ContentUris.withAppendedId(OperationDetailActivity.mapObjectUri, operationId)
        val updateMapeObject = ContentValues()
        // The enum's ordinal is stored, so reordering ResponseState would change the meaning of
        // stored values.
        updateMapeObject.put("response_state", state.ordinal)
        updateMapeObject.put("response_sync_failed", 0)
        updateMapeObject.putNull("arrival_time")
        contentResolver.update(objectUri, updateMapeObject, null, null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A START_STICKY restart delivers a null intent, so the service stops instead of sending
        // anything.
        if (intent != null) {
            startForeground(notificationId, buildInviteNotification())
            val status = OperationStatus()
            // The extra must be present and must be a ResponseState; a missing value makes the
            // cast throw.
            status.setResponseState(intent.getSerializableExtra(
                    "EXTRA_RESPONSE_STATE") as ResponseState)
            // With no ID, -1 is used, which maps to notification ID 1.
            status.operationId = intent.getLongExtra("EXTRA_OPERATION_ID", -1)
            // toInt keeps the low 32 bits of the ID before abs, so this matches the ID used by
            // onError.
            cancelNotification(Math.abs(status.operationId.toInt()))

            val bundle = Bundle()
            bundle.putInt("status", status.getResponseState())
            FirebaseAnalytics.getInstance(this).logEvent("rsvpStatus", bundle)

            sendResponse(status)
        } else {
            stopSelf()
        }

        return START_STICKY
    }
}
