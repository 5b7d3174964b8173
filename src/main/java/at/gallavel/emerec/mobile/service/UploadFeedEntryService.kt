package at.gallavel.emerec.mobile.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.database.FeedStore
import at.gallavel.emerec.mobile.database.MapObjectDao
import at.gallavel.emerec.mobile.model.OperationMessage
import at.gallavel.emerec.mobile.model2.FeedMessage
import at.gallavel.emerec.mobile.model2.FeedEntryUploadObject
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.UriRequestBody
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import java.io.File
import rx.SingleSubscriber
import rx.schedulers.Schedulers

/**
 * **Description**This service uses an intent with the affiliated [FeedEntry] as an argument, and uploads it to the server.
 * Upon success, the uploaded object is saved localy and removed from the pending uploads. Once no uploads are pending,
 * the [UploadFeedEntryService] is being stopped.
 *
 * Upon failure, it saves the object as well and shows a notification allowing the user
 * to retry the upload. An error broadcast is sent as well.
 *
 * **Dependencies**
 *  FeedEntry
 *
 * **Usage**
 *   var service = Intent(this, UploadFeedEntryService::class.java)
 *   service.putExtra("EXTRA_OPERATION_ID", operationId)
 *   service.putExtra("EXTRA_FEED_ENTRY", feedEntry)
 *
 **/

class UploadFeedEntryService: Service() {
    private val notificationId = 1000
    private var pendingUploads: ArrayList<FeedEntryUploadObject> = ArrayList()
    private var failedUploads: ArrayList<FeedEntryUploadObject> = ArrayList()
    private val uploadHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the progress notification (id 1000) along with foreground state.
        stopForeground(true)
    }

    /** Main logic, decides by intent action which type of upload is queued. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when {
            intent != null -> when {
                intent.action == "ACTION_CANCEL_UPLOAD" -> {
                    // A missing id gives -1. If no pending entry has that id, nothing happens.
                    cancelUpload(intent.getLongExtra("EXTRA_FEED_ENTRY_ID", -1))
                }

                intent.action == "ACTION_UPLOAD_LIST" -> {
                    val operationId = intent.getLongExtra("EXTRA_OPERATION_ID", 0)
                    // This extra must be present. A null value fails the non-null cast.
                    val feedEntries: ArrayList<FeedMessage> = intent.getSerializableExtra(
                            "EXTRA_FEED_ENTRY_LIST") as ArrayList<FeedMessage>
                    feedEntries.forEach { entry ->
                        enqueueUpload(operationId, entry)
                    }
                }

                intent.action == "ACTION_CANCEL_ALL_UPLOADS" -> {
                    cancelAllUploads()
                }

                intent.action == "ACTION_RETRY_UPLOAD" -> {
                    val entries: ArrayList<FeedEntryUploadObject> = intent.getSerializableExtra(
                            "EXTRA_FAILED_FEED_ENTRIES") as ArrayList<FeedEntryUploadObject>
                    entries.forEach { entry ->
                        enqueueUpload(entry.operationId, entry.feedEntry)
                    }
                }

                else -> {
                    // Any other action, including none, is treated as a single upload, as in the
                    // usage example above.
                    val operationId = intent.getLongExtra("EXTRA_OPERATION_ID", 0)
                    val feedEntry: FeedMessage = intent.getSerializableExtra("EXTRA_FEED_ENTRY") as FeedMessage
                    enqueueUpload(operationId, feedEntry)
                }
            }
            else -> stopSelf()
        }
        // With START_STICKY the system may restart the service after killing it and pass a null
        // intent. That case hits the outer else branch and stops the service, so no queued uploads
        // carry over.
        return START_STICKY
    }

    /** Cancels an uploaded and removes it from pendingUploads. [entryId] refers to the feed entry id */
    private fun cancelUpload(entryId: Long) {
        pendingUploads.find {
            it.feedEntry.id == entryId
        }?.let {
            cancelSubscriptions(it)
            removeUpload(it.operationId, it.feedEntry)
        }
    }

    /** Cancels all pending uploads and stops the service */
    private fun cancelAllUploads() {
        uploadHandler.removeCallbacksAndMessages(null)
        pendingUploads.forEach {
            cancelSubscriptions(it)
        }
        // pendingUploads is not emptied here. Stopping the service ends the queue, and its
        // progress notification goes in onDestroy.
        stopSelf()
    }

    /** Creates the notification channel for the uploads. It does _not_ fire a notification. */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                    NotificationChannel("feed_upload_channel", getString(R.string.channel_feed_upload_name),
                            NotificationManager.IMPORTANCE_DEFAULT)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationChannel.enableVibration(false)
            notificationChannel.setSound(null, null)
            notificationChannel.description = getString(R.string.channel_feed_upload_description)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /** Creates an intent to open the [MainActivity], [operationId] is being passed into it. */
    private fun createMainActivityIntent(operationId: Long): Intent {
        val intent: Intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("notificationArrived", true)
        intent.putExtra("objectID", operationId)
        intent.putExtra("isFeedEntry", true)
        return intent
    }

    /** Creates the notification, that opens when an upload fails. Offers to retry the upload. */
    private fun buildErrorNotification(operationId: Long, failCount: Int): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT is shared with the progress notification's
        // content intent. Whichever notification is built last sets the operationId that both
        // open.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0,
                createMainActivityIntent(operationId), PendingIntent.FLAG_UPDATE_CURRENT)

        createNotificationChannel()
        val title = if (hasMultipleOperations(failedUploads)) {
            getString(R.string.feed_multiple_operations)
        } else operationTitle(operationId)

        val errorText: String = if (failCount > 1) getString(R.string.upload_feed_entry_error_plural,
                failCount)
        else getString(R.string.upload_feed_entry_error)

        val builder = NotificationCompat.Builder(this, "feed_upload_channel").setSmallIcon(R.drawable.ic_launcher)
                .setContentText(errorText)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
        val cancelIntent = Intent(this, UploadFeedEntryService::class.java).setAction(
                "ACTION_RETRY_UPLOAD")
        cancelIntent.putExtra("EXTRA_FAILED_FEED_ENTRIES", failedUploads)
        // Request codes 1001 (cancel) and 1002 (retry) differ, so the two service PendingIntents
        // do not replace each other. FLAG_UPDATE_CURRENT makes the retry carry the latest
        // failedUploads list.
        val pending = PendingIntent.getService(applicationContext, 1002,
                cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(0, getString(R.string.upload_feed_entry_retry), pending)
        return builder.build()
    }

    /** Returns the MIME type for the attachment [type]. */
    private fun mimeTypeForAttachmentType(type: Int): MediaType? = when {
        // Attachment types are 1 image, 2 video and 3 audio. Any other value falls back to
        // image/png.
        type == 1 -> MediaType.parse("image/png")
        type == 2 -> MediaType.parse("video/mp4")
        type == 3 -> MediaType.parse("audio/mp3")
        else -> MediaType.parse("image/png")
    }

    /** Returns MIME type for an attachment, based on the filename of [url].
     * If no mimetype is resolvable, falls back to [mimeTypeForAttachmentType] */
    private fun mimeTypeForUrl(url: String, type: Int): MediaType? {
        val fileextension = MimeTypeMap.getFileExtensionFromUrl(url)
        // An unknown extension returns null, which selects the type-based fallback.
        val reversedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileextension)
        return if (reversedMimeType != null) MediaType.parse(reversedMimeType)
        else mimeTypeForAttachmentType(type)
    }

    /** Used to grab the title of an operation from [MapObjectDao] */
    private fun operationTitle(operationId: Long): String {
        val dao = MapObjectDao(this)
        dao.open()
        val operation = dao.getOperation(operationId)
        dao.clear()
        // If the operation is not found, the title is empty.
        return operation?.ti ?: ""
    }

    /** Creates a *progress notification*, that updates with each dispatched feed entry. */
    private fun buildProgressNotification(operationId: Long, feedEntry: FeedMessage, pendingUploadCount: Int): Notification {
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0,
                createMainActivityIntent(operationId), PendingIntent.FLAG_UPDATE_CURRENT)

        createNotificationChannel()
        val title = if (hasMultipleOperations(pendingUploads)) {
            getString(R.string.feed_multiple_operations)
        } else operationTitle(operationId)

        // A count of 1 uses the singular string, which still receives the count as its argument.
        val contentText: String = if (pendingUploadCount > 1)
            getString(R.string.upload_feed_entry_dialog_title_plural, pendingUploadCount)
        else getString(R.string.upload_feed_entry_dialog_title, pendingUploadCount)

        val builder = NotificationCompat.Builder(this, "feed_upload_channel").setSmallIcon(R.drawable.ic_launcher)
                .setContentText(contentText)
                .setContentTitle(title)
                .setProgress(100, 0, true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
        val cancelIntent = Intent(this, UploadFeedEntryService::class.java).setAction(
                "ACTION_CANCEL_ALL_UPLOADS")
        cancelIntent.putExtra("EXTRA_OPERATION_ID", operationId)
        cancelIntent.putExtra("EXTRA_FEED_ENTRY", feedEntry)
        val pending = PendingIntent.getService(applicationContext, 1001,
                cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addAction(0, getString(R.string.cancel_label), pending)
        // The same PendingIntent serves as the Cancel action and the delete intent, so swiping the
        // progress notification away also cancels every upload.
        builder.setDeleteIntent(pending)
        return builder.build()
    }

    /** Saves the [FeedEntry] locally with flag 2 (failed), builds the error notification, removes
     * uploaded from pendingUploads and broadcasts a failure msg. */
    private fun handleUploadFailure(feedEntry: FeedMessage, operationId: Long) {
        // Local save flags in this class: 1 when enqueued, 3 after a successful upload, 2 after a
        // failure or a cancel that stopped a running request.
        FeedStore(this).saveFeedEntryAsync(feedEntry, this, 2, operationId)
        val broadcastManager = LocalBroadcastManager.getInstance(this)
        broadcastManager.sendBroadcast(Intent("ACTION_FEED_UPLOAD_FAILED"))

        // The entry is added before the notification is built, so the count and the
        // multiple-operations title include this failure. For example, a second failure shows the
        // plural text with 2.
        failedUploads.add(FeedEntryUploadObject(feedEntry, operationId))
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The error notification uses id 1003, not the foreground id, so it survives
        // stopForeground(true) in onDestroy.
        notificationManager.notify(1003, buildErrorNotification(operationId, failedUploads.size))
        // This runs last because removeUpload may stop the service once the queue is empty.
        removeUpload(operationId, feedEntry)
    }

    private fun hasMultipleOperations(list: ArrayList<FeedEntryUploadObject>): Boolean {
        // Each id is compared with the one before it. An empty or single-item list gives false.
        // For example, ids [5, 5, 7] give true and [5, 5] give false.
        var lastId: Long = if (list.isNotEmpty()) list[0].operationId
        else 0
        var result = false
        list.forEach { upload ->
            if (upload.operationId != lastId) result = true
            lastId = upload.operationId
        }
        return result
    }

    private fun enqueueUpload(operationId: Long, feedEntry: FeedMessage) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Any new enqueue dismisses the error notification and empties failedUploads. A later
        // retry therefore lists only failures since the last enqueue.
        notificationManager.cancel(1003)
        failedUploads = ArrayList()
        // Entries with the same id are both queued. Cancel and remove act on the first one found.
        pendingUploads += FeedEntryUploadObject(feedEntry, operationId)
        startForeground(notificationId, buildProgressNotification(operationId, feedEntry,
                pendingUploads.size))
        FeedStore(this).saveFeedEntryAsync(feedEntry.clone() as FeedMessage, this, 1, operationId)
        // The handler runs on the main looper, so the upload begins 500 ms later on the main
        // thread. Until then the pending entry has no subscription, so a cancel in that window
        // drops the delayed upload instead.
        uploadHandler.postDelayed({
            if (pendingUploads.any { it.feedEntry.id == feedEntry.id }) {
                uploadFeedEntry(operationId, feedEntry)
            }
        }, 500L)
    }

    /** If the subscription of the pending upload is still running, cancel it and save the
     * object locally as failed so it can be retried. */
    private fun cancelSubscriptions(feedEntryUploadObject: FeedEntryUploadObject) {
        // Only a request still in flight is marked failed. Stopping the attachment request saves
        // nothing by itself.
        if (feedEntryUploadObject.subscription != null &&
                feedEntryUploadObject.subscription?.isUnsubscribed == false) {
            feedEntryUploadObject.subscription?.unsubscribe()
            FeedStore(this).saveFeedEntryAsync(feedEntryUploadObject.feedEntry, this, 2,
                    feedEntryUploadObject.operationId)
        }
        if (feedEntryUploadObject.attachmentSubscription != null &&
                feedEntryUploadObject.attachmentSubscription?.isUnsubscribed == false) {
            feedEntryUploadObject.attachmentSubscription?.unsubscribe()
        }
    }

    /** This function removes the object from pendingUploads. Once there are no more
     * pendingUploads, the service automatically stops. */
    private fun removeUpload(operationId: Long, feedEntry: FeedMessage) {
        // Matching is by feed entry id and removes only the first match. If no entry matches, the
        // list stays the same, but the empty check and notification refresh still run.
        pendingUploads.find { it.feedEntry.id == feedEntry.id }?.let {
            (pendingUploads).remove(it)
        }
        if (pendingUploads.isEmpty()) stopSelf()
        else startForeground(notificationId, buildProgressNotification(operationId, feedEntry,
                pendingUploads.size))
    }

    /** Uploads a feed entry to the server. Upon success, the [FeedEntry] is then saved locally,
     * if the entry has an attachment, the attachment is uploaded afterwards. */
    private fun uploadFeedEntry(operationId: Long, feedEntry: FeedMessage) {
        val base_url = AppConfig.getApiUrl(this.applicationContext)
        val retrofit = RetrofitFactory.instance.createRetrofit(this, base_url)

        val endpoints: EmerecApi = retrofit.create(EmerecApi::class.java)

        val req = endpoints.postFeedEntry(OperationMessage(operationId, feedEntry,
                AppPreferences.getDeviceId(this.applicationContext)))

        val s = req?.subscribeOn(Schedulers.io())
                ?.subscribe(object : SingleSubscriber<ResponseBody>() {
                    override fun onSuccess(value: ResponseBody) {
                        // Entries with an attachment are only saved with flag 3 after the
                        // attachment upload also succeeds.
                        if (feedEntry.attachment != null && feedEntry.attachment?.contentUrl != null) {
                            // The response body is the attachment upload URL as a quoted string.
                            // The double quotes are removed before it is used as the target.
                            val fullUrl = value.string()
                            val url = fullUrl.replace("\"", "")
                            uploadHandler.post { uploadAttachment(url, feedEntry, operationId) }
                        } else {
                            uploadHandler.post {
                                FeedStore(this@UploadFeedEntryService).saveFeedEntryAsync(feedEntry, this@UploadFeedEntryService, 3, operationId)
                                removeUpload(operationId, feedEntry)
                            }
                        }
                    }

                    override fun onError(error: Throwable) {
                        uploadHandler.post { handleUploadFailure(feedEntry, operationId) }
                    }
                })
        // If the entry was removed before the request was created, the subscription is not stored
        // and cannot be cancelled.
        pendingUploads.find { it.feedEntry.id == feedEntry.id }?.let {
            it.subscription = s
        }
    }

    /** This function uploads the attachment of a Feed Entry to [url]. The local URL of the attachment
     * is resolved to a file. Upon success, the local media cache of the attachment is cleared.
     *
     * If
     * - **exception** reading the attachment is not permitted. This case is handled by upload failure
     * and saving the object locally with flag 2.
     *
     * - **null** the path of the attachments contentUrl cant be resolved. This case is handled by
     * upload failure as well.
     *
     * @see UriRequestBody
     * @see handleUploadFailure
     *
     */
    private fun uploadAttachment(url: String, feedEntry: FeedMessage, operationId: Long) {
        val base_url = AppConfig.getApiUrl(this.applicationContext)
        val retrofit = RetrofitFactory.instance.createRetrofit(this, base_url)
        val endpoints: EmerecApi = retrofit.create(EmerecApi::class.java)

        try {
            // The attachment and its contentUrl are known to be non-null, because this is only
            // called when both were checked.
            val uri = Uri.parse(feedEntry.attachment!!.contentUrl)
            val path = uri.path
            if (path != null) {
                // The File is used only for its name in the form part. The bytes are read through
                // the content resolver from the URI.
                val file = File(path)
                val mimeType = mimeTypeForUrl(path, feedEntry.attachment!!.type)
                val attachement = UriRequestBody(mimeType, this.contentResolver,
                        Uri.parse(feedEntry.attachment!!.contentUrl))
                val req = endpoints.uploadFeedEntry(url, MultipartBody.Part.createFormData(
                        "file", file.name, attachement))
                val s = req?.subscribeOn(Schedulers.io())?.subscribe(object :
                        SingleSubscriber<Void>() {
                    override fun onSuccess(value: Void?) {
                        uploadHandler.post {
                            FeedStore(this@UploadFeedEntryService).saveFeedEntryAsync(feedEntry, this@UploadFeedEntryService, 3, operationId)
                            // The cached file is deleted only after the server accepts the attachment,
                            // so a failed upload can still be retried from it.
                            AppUtils.deleteCachedFile(feedEntry.attachment!!.contentUrl)
                            removeUpload(operationId, feedEntry)
                        }
                    }

                    override fun onError(error: Throwable) {
                        error.printStackTrace()
                        uploadHandler.post { handleUploadFailure(feedEntry, operationId) }
                    }
                })
                pendingUploads.find { it.feedEntry.id == feedEntry.id }?.let {
                    it.attachmentSubscription = s
                }
            } else handleUploadFailure(feedEntry, operationId)
        } catch (e: SecurityException) {
            handleUploadFailure(feedEntry, operationId)
        }
    }
}
