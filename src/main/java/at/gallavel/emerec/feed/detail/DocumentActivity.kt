/*
 * Shows a PDF document whose id comes from the launching intent, caching it in the app cache
 * directory as "<id>.pdf". onCreate first checks a migrated-account preference. If it is set, the
 * activity only shows an overlay leading to onboarding; otherwise it renders the cached file or
 * downloads it. The download runs as an Rx Single on the io scheduler, then a main-thread
 * coroutine copies the body to disk on the IO dispatcher and renders it. Progress and error
 * overlays are switched for each outcome, and the coroutine scope is cancelled in onDestroy.
 */
package at.gallavel.emerec.feed.detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import com.github.barteksc.pdfviewer.PDFView
import okhttp3.ResponseBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DocumentActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after the migration check; the download's write and render steps
     * both read it.
     */
    private lateinit var documentFile: File
    /**
     * Runs on the main dispatcher with a SupervisorJob, so one failed child does not cancel the
     * others; cancelling it in onDestroy stops any pending write-and-render.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Keyed by view id; findViewCached casts the stored view unchecked to whatever type the caller
     * asks for.
     */
    private val viewCache = hashMapOf<Int, View>()

    // Looks up a view once and reuses it afterwards
    private fun <T : View?> findViewCached(@IdRes id: Int): T = viewCache.getOrPut(id) { findViewById(id) } as T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document)

        val name = intent.getStringExtra("name")
        // Falls back to -1 when the extra is missing, and that value is still used as the request
        // id and the file name, giving "-1.pdf".
        val id = intent.getLongExtra("id", -1)

        supportActionBar?.title = name
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Retry repeats the download with the same id, which also resets the overlays.
        findViewCached<View>(ViewIds.retryButton).setOnClickListener {
            requestDocument(id)
        }
        
        findViewCached<View>(ViewIds.migrationButton).setOnClickListener {
            val intent = Intent(this, OnboardingActivity::class.java)
            intent.action = "ACTION_MIGRATE"
            // CLEAR_TASK together with NEW_TASK replaces the whole task, so back does not return
            // to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        // For a migrated account the method stops here: no cache file is assigned and nothing is
        // loaded.
        if (AppPreferences.getMigratedAccount(this)) {
            findViewCached<View>(ViewIds.migrationOverlay).visibility = View.VISIBLE
            return
        } else {
            findViewCached<View>(ViewIds.migrationOverlay).visibility = View.GONE
        }

        // For example, id 42 maps to cacheDir/42.pdf; if that file exists it is shown without any
        // network call.
        documentFile = File(cacheDir, "$id.pdf")
        @Suppress("LiftReturnOrAssignment")
        if (documentFile.exists()) {
            renderPdf(documentFile)
        } else {
            requestDocument(id)
        }
    }

    private fun requestDocument(id: Long) {
        // Shows progress and hides any earlier error before requesting, so a retry starts from a
        // clean state.
        findViewCached<View>(ViewIds.progressBar).visibility = View.VISIBLE
        findViewCached<View>(ViewIds.errorOverlay).visibility = View.GONE

        val apiUrl = AppConfig.getApiUrl(this)
        // The request runs on the io scheduler and its callbacks arrive on the main thread, so
        // they can touch views directly.
        RetrofitFactory.instance.createRetrofit(this, apiUrl).create(EmerecApi::class.java).getDocument(
            id
        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<ResponseBody?>() {
                    override fun onSuccess(value: ResponseBody?) {
                        if (value != null) {
                            // The write runs inside the activity scope so it is cancelled with the
                            // activity; writeResponseBodyToDisk switches to IO on its own.
                            scope.launch {
                                // Counts as success only if the write returned true and the final
                                // file exists.
                                val written = writeResponseBodyToDisk(value) && documentFile.exists()
                                if (written) {
                                    renderPdf(documentFile)
                                }
                                findViewCached<View>(ViewIds.progressBar).visibility = View.GONE
                                findViewCached<View>(ViewIds.errorOverlay).visibility = if (written) View.GONE else View.VISIBLE
                            }
                        } else {
                            findViewCached<View>(ViewIds.progressBar).visibility = View.GONE
                            findViewCached<View>(ViewIds.errorOverlay).visibility = View.VISIBLE
                        }
                    }

                    // Any network or HTTP failure ends on the error overlay, where retry is
                    // offered.
                    override fun onError(error: Throwable) {
                        error.printStackTrace()
                        findViewCached<View>(ViewIds.progressBar).visibility = View.GONE
                        findViewCached<View>(ViewIds.errorOverlay).visibility = View.VISIBLE
                    }
                })
    }

    private fun renderPdf(documentFile: File) {
        // Configures vertical scrolling, double-tap zoom, 8 spacing between pages and page 0 as
        // the start page.
        findViewCached<PDFView>(ViewIds.pdfView).fromFile(documentFile).enableSwipe(true).swipeHorizontal(false)
                .enableDoubletap(true).defaultPage(0).spacing(8).enableAntialiasing(true).fitEachPage(false)
                .pageSnap(false).pageFling(false).nightMode(false).load()

        // Quality and zoom limits are set on the same view after load() has been called.
        findViewCached<PDFView>(ViewIds.pdfView).useBestQuality(true)
        findViewCached<PDFView>(ViewIds.pdfView).midZoom = 2.0f
        findViewCached<PDFView>(ViewIds.pdfView).maxZoom = 10.0f
    }

    /**
     * Returns true only when the copy finished and renaming the .part file reported success; on
     * IOException it hides the progress bar on the main thread and returns false.
     */
    private suspend fun writeResponseBodyToDisk(body: ResponseBody): Boolean = withContext(Dispatchers.IO) {
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        // A failure while closing the streams also counts as a failed write
        return@withContext try {
            try {
                // Uses a 4096-byte buffer, so a 10,000-byte body is written in three chunks of
                // 4096, 4096 and 1808 bytes.
                val fileReader = ByteArray(4096)

                inputStream = body.byteStream()
                // Writes to a side file first so an interrupted copy never leaves a partial cached PDF.
                val partFile = File(cacheDir, "${documentFile.name}.part")
                outputStream = FileOutputStream(partFile)
                while (true) {
                    val read = inputStream.read(fileReader)
                    if (read == -1) {
                        break
                    }
                    outputStream.write(fileReader, 0, read)
                }
                outputStream.flush()
                outputStream.close()
                // The Boolean from this rename is the value of the inner try, so a failed rename
                // yields false.
                partFile.renameTo(documentFile)
            } catch (e: IOException) {
                withContext(Dispatchers.Main) {
                    findViewCached<View>(ViewIds.progressBar).visibility = View.GONE
                }
                false
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            withContext(Dispatchers.Main) {
                findViewCached<View>(ViewIds.progressBar).visibility = View.GONE
            }
            false
        }
    }

    /**
     * Cancelling here stops a write-and-render coroutine that has not finished.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves like back, including the slide transition.
                onBackPressed()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    companion object {

        /**
         * Builds the intent with the two extras that onCreate reads; the name becomes the action
         * bar title.
         */
        fun createIntent(context: Context, name: String?, id: Long): Intent {
            return Intent(context, DocumentActivity::class.java)
                    .putExtra("name", name)
                    .putExtra("id", id)
        }

    }


}
