/*
 * Shows one operation in a tabbed pager. The details page is always present, and the responses and
 * feed pages appear only when the stored preferences allow them. onCreate takes the operation id
 * from the intent URI, starts two loaders, builds the tabs and binds the socket service. The
 * operation loader's rows reach changeCursor, which updates the title and then reattaches the feed
 * or rebuilds the tabs when the operation's flags differ from the values read from the intent. The
 * bound service is moved to the foreground in onResume and to the background in onPause. On early
 * visits the screen may fake-drag the pager as a hint and spotlight the feed tab.
 */
package at.gallavel.emerec.feed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import at.gallavel.emerec.feed.TabPagerAdapter.FragmentFactory
import at.gallavel.emerec.feed.attendance.ResponseOverviewFragment
import at.gallavel.emerec.feed.detail.OperationDetailFragment
import at.gallavel.emerec.feed.feed.FeedFragment
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.database.MapObjectDao
import at.gallavel.emerec.mobile.loader.CursorConsumer
import at.gallavel.emerec.mobile.loader.CursorLoaderCallbacks
import at.gallavel.emerec.mobile.model2.OperationItem
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.NotificationHelper
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.service.SocketIOService
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import me.toptas.fancyshowcase.FancyShowCaseView
import me.toptas.fancyshowcase.FocusShape
import me.toptas.fancyshowcase.listener.DismissListener

class OperationDetailActivity : AppCompatActivity(), CursorConsumer {
    /**
     * Stays -1 when the intent carries no data URI. The page factories and TabCountLoader all
     * receive this value.
     */
    private var operationId = -1L
    private var operation: OperationItem? = null
    /**
     * Starts from the intent extra and is replaced by the loaded operation's value. The responses
     * page factory reads it when it creates its fragment.
     */
    var showResponseDetails = false
        private set
    var showFeed = false
        private set

    private var feedFragment: Fragment? = null
    private lateinit var viewPager: ViewPager
    private lateinit var feedTitleUnreadUpdater: TabCountLoader
    /**
     * Null until onServiceConnected runs, so the startForeground and startBackground calls made
     * before that are skipped.
     */
    private var binder: SocketIOService.LocalBinder? = null
    private var bound = false
    private lateinit var tabLayout: TabLayout
    private var animator: ValueAnimator? = null
    /**
     * Sign applied to each fake-drag offset: 1 on the first pass of the hint animation and -1 on
     * the repeat, so the pager is nudged one way and then back.
     */
    private var dragDirection = 1

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName) {}
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Moves the service to the foreground as soon as it connects. This covers the case
            // where onResume ran while binder was still null.
            binder = service as SocketIOService.LocalBinder
            binder?.startForeground()
        }
    }

    private fun updateTitle(item: OperationItem) {
        if (!TextUtils.isEmpty(item.ti)) {
            title = item.ti
        } else {
            showDefaultTitle()
        }
    }

    private fun bindSocketService() {
        val intent = Intent(this, SocketIOService::class.java)
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
        bound = true
    }

    private fun unbindSocketService() {
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
    }

    /**
     * Linear scan that compares each tab's tag with equals. It returns the first match, or null
     * when no tab carries the tag, as happens when the feed page was not added.
     */
    private fun findTabByTag(tag: Any?): TabLayout.Tab? {
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            if (tag == tab?.tag) {
                return tab
            }
        }
        return null
    }

    /**
     * Pages and icons are added in pairs, so tab i shows imageResources[i]. Any new page needs an
     * icon added right after it, or the icon loop below goes out of range. This is also called
     * again from changeCursor, which builds a fresh adapter.
     */
    private fun setupTabs() {
        viewPager = findViewById(R.id.view_pager)
        val imageResources: MutableList<Int> = ArrayList()
        val builder = TabPagerAdapter.create(applicationContext, supportFragmentManager)
        builder.addPage(
            R.string.feed_tab_details,
            object : FragmentFactory {
                override fun createFragment(pageNumber: Int): Fragment {
                    return OperationDetailFragment.newInstance(
                        operationId,
                        intent.getBooleanExtra(EXTRA_SHOW_RESPONSES, false)
                    )
                }
            })
        imageResources.add(R.drawable.ic_tab_info)
        // The responses page is added when either of the two preferences is set. Its factory reads
        // showResponseDetails at creation time.
        if (AppPreferences.getShowUserResponsesDetail(this) || AppPreferences.getMigratedAccount(
                this
            )
        ) {
            builder.addPage(
                0,
                object : FragmentFactory {
                    override fun createFragment(pageNumber: Int): Fragment {
                        return ResponseOverviewFragment.companion.newInstance(
                            operationId,
                            showResponseDetails
                        )
                    }
                })
            imageResources.add(R.drawable.ic_tab_responses)
        }
        var feedTabPosition = -1
        if (AppPreferences.getShowFeedPermission(this)) {
            builder.addPage(
                feedTitleUnreadUpdater,
                object : FragmentFactory {
                    override fun createFragment(pageNumber: Int): Fragment? {
                        // Keeps a reference to the created fragment so changeCursor can reattach
                        // it and onActivityResult can forward results to it.
                        feedFragment = FeedFragment.newInstance(operationId)
                        return feedFragment
                    }
                })
            imageResources.add(R.drawable.ic_tab_feed)
            // Pages are zero-based. For example, with details and responses already added, the
            // feed is the third page, count 3, so its position is 2.
            feedTabPosition = builder.getPageCount() - 1
        }
        val pa = builder.build()
        viewPager.adapter = pa
        tabLayout = findViewById(R.id.tab_layout)
        tabLayout.setupWithViewPager(viewPager)
        pa.setTitlesEnabled(false)
        // Removes the text titles and shows icons only. The icon list matches the tab count
        // because each page added above pushed exactly one icon.
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            tab?.text = null
            tab?.setIcon(imageResources[i])
        }
        // With only the details page there is nothing to switch between, so the tab bar is hidden.
        if (pa.getCount() <= 1) {
            tabLayout.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
        }
        if (feedTabPosition >= 0) {
            val feedTab = tabLayout.getTabAt(feedTabPosition)
            // Hands the feed tab to the unread-count loader and tags it R.id.tab_feed. onStart
            // looks the tab up by that tag.
            feedTitleUnreadUpdater.bindTab(feedTab)
            feedTab?.tag = R.id.tab_feed
            val intent = intent
            val e = intent.extras
            // The feed tab opens first only when the intent asks for it with EXTRA_SHOW_FEED and
            // the feed permission preference is still set.
            if (e != null && AppPreferences.getShowFeedPermission(this) && e.getBoolean(
                    EXTRA_SHOW_FEED,
                    false
                )
            ) {
                tabLayout.getTabAt(feedTabPosition)?.select()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets a push-opened operation appear over the lock screen and wake the display. API 27
        // and later use the activity methods; older versions use the equivalent window flags.
        if (AppPreferences.getPushNotificationBringAppToFront(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setTurnScreenOn(true)
                setShowWhenLocked(true)
                val keyguardManager =
                    getSystemService(KEYGUARD_SERVICE) as KeyguardManager?
                if (keyguardManager != null) {
                    keyguardManager.requestDismissKeyguard(this, null)
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
        }
        setContentView(R.layout.activity_operation_detail)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val uri = intent.data
        // The id is the last path segment of the content URI. For example, mapObjectUri plus /15
        // gives 15.
        operationId = if (uri != null) {
            ContentUris.parseId(uri)
        } else {
            if (operation != null) operation!!.id else -1
        }
        showFeed = (operation?.showFeed
            ?: intent.getBooleanExtra(EXTRA_SHOW_FEED_PERMISSION, false)) as Boolean
        showResponseDetails = (operation?.showResponseDetails
            ?: intent.getBooleanExtra(EXTRA_SHOW_RESPONSE_DETAILS, false)) as Boolean
        // Must be created before setupTabs, which uses this lateinit field both as a page source
        // and to bind the feed tab.
        feedTitleUnreadUpdater = TabCountLoader(applicationContext, operationId)
        // Loads the operation row from the intent URI. This activity is passed as the
        // CursorConsumer, whose changeCursor handles the rows.
        supportLoaderManager.initLoader(
            OPERATION_LOADER_ID, Bundle.EMPTY,
            CursorLoaderCallbacks(
                this,
                this,
                uri
            )
        )
        supportLoaderManager.initLoader(
            FEED_TAB_LOADER_ID,
            Bundle.EMPTY,
            feedTitleUnreadUpdater
        )
        // Runs after operationId and both flags are set, because the page factories read them when
        // fragments are created.
        setupTabs()
        bindSocketService()
        // The pager hint runs at most once, and only after the feed showcase has been dismissed.
        // The flag is saved before the animation starts.
        if (AppPreferences.getShowedFeedFeature(this) && !AppPreferences.getShowedFeedAnimation(this)) {
            AppPreferences.setShowedFeedAnimation(this, true)
            startHintAnimation()
        }
    }

    private fun showDefaultTitle() {
        setTitle(R.string.map_object_type_operation_object)
    }

    /**
     * Detaching and attaching in one transaction makes the fragment rebuild its view. This is how
     * the feed picks up a changed showFeed.
     */
    private fun reattachFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .detach(fragment)
            .attach(fragment)
            .commit()
    }

    // Fake-drags the pager back and forth once to hint that more tabs exist
    private fun startHintAnimation() {
        // Animates from 0 to -24 dp. With repeatCount 1 and RESTART, the range plays twice:
        // forward with dragDirection 1, then reversed with -1.
        animator = ValueAnimator.ofFloat(0f, -24f)
        animator?.let { animator ->
            if (!animator.isRunning) {
                animator.removeAllUpdateListeners()
                animator.removeAllListeners()
                animator.startDelay = 500
                animator.duration = 300
                animator.repeatCount = 1
                animator.repeatMode = ValueAnimator.RESTART
                animator.addUpdateListener { valueAnimator ->
                    if (viewPager.childCount == 0) {
                        this@OperationDetailActivity.animator?.cancel()
                        return@addUpdateListener
                    }
                    // Converts the current animated dp value to pixels. For example, at value -12
                    // on the first pass, fakeDragBy receives the pixel value of -12 dp.
                    val offset =
                        dragDirection * AppUtils.dpToPx(
                            valueAnimator.animatedValue as Float,
                            this
                        )
                    if (!viewPager.isFakeDragging) {
                        // ViewPager only accepts fakeDragBy while a fake drag is in progress, so
                        // one is started on the first frame.
                        viewPager.beginFakeDrag()
                    }
                    try {
                        viewPager.fakeDragBy(offset)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animator: Animator) {
                        dragDirection = 1
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        try {
                            if (viewPager.isFakeDragging && viewPager.childCount != 0) {
                                // Ends the fake drag so the pager can settle on a page. This is
                                // skipped when no drag is running or the pager has no children.
                                viewPager.endFakeDrag()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                        dragDirection = -1
                    }
                })
                animator.start()
            }
        }
    }

    /**
     * Shows a long snackbar in the secondary color, and allows its message to wrap to two lines.
     */
    fun showRequestError() {
        val snackbar = Snackbar.make(
            findViewById<View>(R.id.operationDetailLayout),
            R.string.default_request_error_text,
            Snackbar.LENGTH_LONG
        )
        snackbar.view.setBackgroundColor(resources.getColor(R.color.secondaryColor))
        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        textView.maxLines = 2
        snackbar.show()
    }

    override fun changeCursor(cursor: Cursor?) {
        // An empty or null cursor leaves the operation unchanged and shows only the default title.
        if (cursor != null && cursor.moveToFirst()) {
            operation = MapObjectDao.readFullMapObject(cursor)
            operation!!.let {
                updateTitle(it)
                // A change in the feed flag only reattaches an existing feed fragment. The tabs
                // are rebuilt only when the response-details flag changes.
                if (showFeed != it.showFeed) {
                    showFeed = it.showFeed
                    if (feedFragment != null) {
                        reattachFragment(feedFragment!!)
                    }
                }
                if (showResponseDetails != it.showResponseDetails) {
                    showResponseDetails = it.showResponseDetails
                    setupTabs()
                }
            }
        } else {
            showDefaultTitle()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // MediaCapture starts the video capture from the activity; the feed takes the result.
        feedFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Replaces the default exit transition with a slide toward the right.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right)
    }

    override fun onResume() {
        super.onResume()
        binder?.startForeground()
        // Derives the notification id from the operation id by truncating it to Int and taking the
        // absolute value. For example, 15 gives 15, and the default -1 gives 1.
        val notificationId = Math.abs(intent.getLongExtra(EXTRA_OPERATION_ID, -1).toInt())
        NotificationHelper.cancelNotification(this, notificationId)
    }

    override fun onPause() {
        super.onPause()
        // Cancels the hint animation while the activity is paused, then moves the service to the
        // background.
        animator?.cancel()
        binder?.startBackground()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds only when bindSocketService has run, which the bound flag records.
        unbindSocketService()
    }

    override fun onStart() {
        super.onStart()
        // The showcase needs the feed permission, an unrecorded feed-feature flag and the
        // update-guide preference. It only appears when setupTabs has created the tagged feed tab.
        if (AppPreferences.getShowFeedPermission(this) && !AppPreferences.getShowedFeedFeature(this)
            && AppPreferences.getShowUpdateGuide(this)
        ) {
            val tab = findTabByTag(R.id.tab_feed)
            if (tab != null) {
                val itemCircleView = tab.view
                val showCaseView = FancyShowCaseView.Builder(this)
                showCaseView.focusOn(itemCircleView)
                showCaseView.enableAutoTextPosition()
                showCaseView.delay(500)
                showCaseView.title(getString(R.string.feed_feature_text))
                showCaseView.titleStyle(
                    R.style.ShowCaseTitleStyle,
                    android.view.Gravity.CENTER_HORIZONTAL or android.view.Gravity.CENTER_VERTICAL
                )
                showCaseView.focusShape(FocusShape.ROUNDED_RECTANGLE)
                showCaseView.dismissListener(object : DismissListener {
                    override fun onDismiss(s: String?) {
                        // Only dismissal records the feature as shown. A skip leaves the flag
                        // unset, so the showcase can appear again on a later onStart.
                        AppPreferences.setShowedFeedFeature(baseContext, true)
                    }

                    override fun onSkipped(s: String?) {}
                })
                showCaseView.build().show()
            }
        }
    }

    companion object {
        /**
         * Intent extra fields:
         */
        const val EXTRA_SHOW_FEED_PERMISSION = "EXTRA_SHOW_FEED_PERMISSION"
        const val EXTRA_SHOW_RESPONSE_DETAILS = "EXTRA_SHOW_RESPONSE_DETAILS"
        const val EXTRA_SHOW_FEED = "EXTRA_SHOW_FEED"
        const val EXTRA_SHOW_RESPONSES = "EXTRA_SHOW_RESPONSES"
        const val EXTRA_OPERATION_ID = "EXTRA_OPERATION_ID"
        /**
         * Loader ids must differ within this activity's LoaderManager so the operation loader and
         * the unread-count loader don't replace each other.
         */
        private const val OPERATION_LOADER_ID = 42
        private const val FEED_TAB_LOADER_ID = 43

        /**
         * Convenience method for creating Activity intents
         */
        fun createIntent(context: Context?, operation: OperationItem): Intent {
            val intent =
                Intent(context, OperationDetailActivity::class.java)
            // Puts the operation id into the data URI, which onCreate parses. The id is also added
            // as EXTRA_OPERATION_ID, which onResume uses to cancel the notification.
            val uri = ContentUris.withAppendedId(mapObjectUri, operation.id)
            intent.data = uri
            intent.putExtra(EXTRA_SHOW_FEED_PERMISSION, operation.showFeed)
            intent.putExtra(EXTRA_SHOW_RESPONSE_DETAILS, operation.showResponseDetails)
            intent.putExtra(EXTRA_SHOW_RESPONSES, operation.showResponses)
            intent.putExtra(EXTRA_OPERATION_ID, operation.id)
            return intent
        }

        /**
         * Base uri for MapObject content provider
         */
        @JvmField
        val mapObjectUri: Uri = Uri.withAppendedPath(
            Uri.parse("content://at.gallavel.emerec.mobile.provider"),
            "map_object"
        )
    }
}
