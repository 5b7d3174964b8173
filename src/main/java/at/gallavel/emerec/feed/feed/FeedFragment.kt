/*
 * Shows the feed entries of one operation, read from the content provider through a cursor loader,
 * and lets the user add, upload, cancel and delete entries. New text and captured media become
 * FeedMessage objects handed to UploadFeedEntryService. A deletion either stays local or goes
 * through the server API first. The operation id comes from the arguments that newInstance sets,
 * and each delivered cursor with rows marks the operation's entries as seen.
 */
package at.gallavel.emerec.feed.feed

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.gallavel.emerec.feed.OperationDetailActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.database.FeedStore
import at.gallavel.emerec.mobile.loader.CursorConsumer
import at.gallavel.emerec.mobile.loader.CursorLoaderCallbacks
import at.gallavel.emerec.mobile.model.RemoveFeedEntryParameters
import at.gallavel.emerec.mobile.model2.FeedMessage
import at.gallavel.emerec.mobile.model2.MediaAttachment
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.MediaCapture
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import at.gallavel.emerec.mobile.service.UploadFeedEntryService
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.io.File

/**
 * The feed of one operation: its entries from the feed table, newest last, and a box to write a
 * message or attach a photo or video, which UploadFeedEntryService sends.
 */
class FeedFragment : Fragment(R.layout.fragment_feed), CursorConsumer, FeedViewHolder.Listener {
    private var operationId = -1L
    private lateinit var adapter: FeedAdapter
    private var mediaPath: String? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        operationId = requireArguments().getLong(EXTRA_OPERATION_ID)
        // Hosts other than OperationDetailActivity count as allowed; when not allowed, the list
        // and composer are hidden and the notice is shown, though the loader still starts.
        val showFeed = (activity as? OperationDetailActivity)?.showFeed ?: true
        view.findViewById<View>(R.id.feedPermissionMissingView).visibility = if (showFeed) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.feed_content).visibility = if (showFeed) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.createFeedRootLayout).visibility = if (showFeed) View.VISIBLE else View.GONE

        adapter = FeedAdapter(this, requireContext())
        val list = view.findViewById<RecyclerView>(R.id.feed_content)
        // With stackFromEnd the list fills from the bottom, so with ascending time the newest
        // entry sits just above the composer.
        list.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        list.addItemDecoration(SpacingItemDecoration(requireContext(), 8))
        list.adapter = adapter

        val capture = MediaCapture(requireActivity(), this)
        // The capture returns a path, which is kept until the activity result arrives.
        view.findViewById<View>(R.id.take_picture).setOnClickListener { mediaPath = capture.captureImage() }
        view.findViewById<View>(R.id.take_video).setOnClickListener { mediaPath = capture.captureVideo() }
        view.findViewById<View>(R.id.action_send).setOnClickListener {
            val input = view.findViewById<EditText>(R.id.input_note)
            // Only text with a non-space character is sent; it goes trimmed and without an
            // attachment.
            if (input.text.isNotBlank()) {
                send(input.text.toString().trim(), null)
                input.text = null
            }
        }

        // initLoader reuses a loader already registered under this id, so recreating the view
        // reconnects to the existing query instead of starting a new one.
        loaderManager.initLoader(FEED_LOADER_ID, Bundle.EMPTY, CursorLoaderCallbacks(requireContext(), this,
            FeedStore.FEED_URI, null, "f_map_object_id=?", arrayOf(operationId.toString()), "timestamp ASC"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // mediaPath is not saved with the instance state, so after recreation it is null and the
        // path stored in preferences is used.
        val path = mediaPath ?: AppPreferences.getMediaPath(requireContext())
        // Request code 1 is a photo and 2 a video, as MediaCapture starts them.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1 || requestCode == 2) && !path.isNullOrEmpty()) {
            val attachment = MediaAttachment()
            attachment.type = if (requestCode == 1) MediaAttachment.TYPE_IMAGE else MediaAttachment.TYPE_VIDEO
            attachment.contentUrl = Uri.fromFile(File(path)).toString()
            send(null, attachment)
        }
        // Cleared after every result, also a cancelled one, so a later result cannot reuse the
        // path.
        mediaPath = null
    }

    private fun send(message: String?, attachment: MediaAttachment?) {
        val entry = FeedMessage()
        entry.id = System.currentTimeMillis()
        entry.message = message
        entry.attachment = attachment
        val intent = Intent(requireContext(), UploadFeedEntryService::class.java)
        intent.putExtra("EXTRA_OPERATION_ID", operationId)
        intent.putExtra("EXTRA_FEED_ENTRY", entry)
        requireContext().startService(intent)
    }

    override fun changeCursor(data: Cursor?) {
        adapter.changeCursor(data)
        // Shown entries count as read, which clears the tab's unread badge.
        if (data != null && data.count > 0) {
            val values = ContentValues()
            values.put("seen", 1)
            // Only rows not yet marked seen are updated, so a repeated cursor changes nothing.
            requireContext().contentResolver.update(FeedStore.FEED_URI, values,
                "f_map_object_id=? AND (seen!=1 OR seen IS NULL)", arrayOf(operationId.toString()))
        }
    }

    override fun onDelete(itemId: Long, uploadStatus: Int) {
        val resolver = requireContext().contentResolver
        val uri = Uri.withAppendedPath(FeedStore.FEED_URI, itemId.toString())
        // For status 1, the service is told to cancel the entry's upload before the row is
        // deleted.
        if (uploadStatus == 1) {
            requireContext().startService(Intent(requireContext(), UploadFeedEntryService::class.java)
                .setAction("ACTION_CANCEL_UPLOAD").putExtra("EXTRA_FEED_ENTRY_ID", itemId))
        }
        // Entries that only exist here are removed locally; the others are removed on the server first.
        if (uploadStatus == 1 || uploadStatus == 2) {
            resolver.delete(uri, null, null)
            return
        }
        var type = 0
        // The entry's type is read from its row and sent to the server; it stays 0 when the row is
        // missing.
        resolver.query(uri, arrayOf("type"), null, null, null)?.use { if (it.moveToFirst()) type = it.getInt(0) }
        RetrofitFactory.instance.createRetrofit(requireContext(), AppConfig.getApiUrl(requireContext()))
            .create(EmerecApi::class.java)
            .removeFeedEntry(RemoveFeedEntryParameters(operationId, itemId, type))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<Void?>() {
                override fun onSuccess(value: Void?) {
                    // Uses the resolver taken before the call, so the row is deleted even if the
                    // fragment has left its activity in the meantime.
                    resolver.delete(uri, null, null)
                }

                override fun onError(error: Throwable) {
                    // On failure the row stays; the error notice appears only if the fragment is
                    // still in an OperationDetailActivity.
                    error.printStackTrace()
                    (activity as? OperationDetailActivity)?.showRequestError()
                }
            })
    }

    override fun onUpload(itemId: Long, item: FeedMessage) {
        // itemId is the entry's operation (f_map_object_id), as FeedAdapter binds it.
        requireContext().startService(Intent(requireContext(), UploadFeedEntryService::class.java)
            .putExtra("EXTRA_OPERATION_ID", itemId).putExtra("EXTRA_FEED_ENTRY", item))
    }

    override fun onCancelUpload(itemId: Long, item: FeedMessage) {
        // Cancels by the entry's own id, not by itemId.
        requireContext().startService(Intent(requireContext(), UploadFeedEntryService::class.java)
            .setAction("ACTION_CANCEL_UPLOAD").putExtra("EXTRA_FEED_ENTRY_ID", item.id))
    }

    companion object {
        private const val EXTRA_OPERATION_ID = "operation_id"
        /**
         * The id under which the loader manager keeps this fragment's feed loader.
         */
        private const val FEED_LOADER_ID = 44

        fun newInstance(operationId: Long): Fragment {
            val fragment = FeedFragment()
            // The operation id travels in the arguments, which onViewCreated reads with
            // requireArguments.
            fragment.arguments = Bundle().apply { putLong(EXTRA_OPERATION_ID, operationId) }
            return fragment
        }
    }
}
