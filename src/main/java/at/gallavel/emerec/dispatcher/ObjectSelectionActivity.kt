/*
 * Builds a single-choice picker over the objects that LocationSearchViewModel finds. Typing feeds
 * the query, while retry and pull-to-refresh ask for reloads. Each emitted Resource refills the
 * list and switches between the list, spinner, progress, error and empty views. A selection
 * tracker keyed by object id enables Confirm only while something is chosen. The results
 * subscription lives from onCreate to onDestroy.
 */
package at.gallavel.emerec.dispatcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.model2.SyncedObject
import at.gallavel.emerec.mobile.navigation.Resource
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.Subscriptions

/**
 * Lists the operation objects matching the query, nearest to the device first as the server sorts
 * them. Confirm returns the picked one as a Locality.NamedObject under the extra "object".
 */
class ObjectSelectionActivity : AppCompatActivity(R.layout.activity_list_selection) {
    /**
     * ViewModelProvider keeps the view model across configuration changes, so the factory, and
     * with it the LocationProvider, is used only when none exists yet.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = LocationSearchViewModel(LocationProvider(applicationContext)) as T
        }).get(LocationSearchViewModel::class.java)
    }
    private var objectsDisposable: Subscription = Subscriptions.unsubscribed()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Service and device id are handed over again on each creation, also to a view model that
        // survived a configuration change.
        viewModel.setService(RetrofitFactory.instance.createRetrofit(this, AppConfig.getApiUrl(this)).create(EmerecApi::class.java))
        viewModel.setDeviceId(AppPreferences.getDeviceId(this))
        val recyclerView = findViewById<RecyclerView>(ViewIds.recycler_view)
        val swipeRefresh = findViewById<SwipeRefreshLayout>(ViewIds.swipe_refresh)
        val confirm = findViewById<Button>(ViewIds.action_confirm)
        val adapter = ObjectSelectionAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Keys are long object ids; createSelectSingleAnything lets at most one row be selected at
        // a time, and any row may be.
        val tracker = SelectionTracker.Builder("object", recyclerView, RecyclerItemKeyProvider(recyclerView),
            MyItemDetailsLookup(recyclerView), StorageStrategy.createLongStorage())
            .withSelectionPredicate(SelectionPredicates.createSelectSingleAnything()).build()
        adapter.setTracker(tracker)
        tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            override fun onSelectionChanged() {
                confirm.isEnabled = tracker.hasSelection()
            }
        })
        // Starts disabled because the observer only runs on a later selection change.
        confirm.isEnabled = false
        findViewById<EditText>(ViewIds.input_query).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = viewModel.search(s.toString())
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<Button>(ViewIds.action_retry).setOnClickListener { viewModel.refresh(false) }
        swipeRefresh.setOnRefreshListener { viewModel.refresh(true) }
        objectsDisposable = viewModel.results.observeOn(AndroidSchedulers.mainThread()).subscribe { resource ->
            val objects = resource.value?.objects.orEmpty()
            adapter.submitList(objects)
            val loading = resource is Resource.Loading
            // With objects already shown, a reload only shows the swipe spinner; the full progress
            // view is for an empty list. For example, Loading with 3 cached objects turns the
            // spinner on, keeps progress off and hides both error and empty.
            swipeRefresh.isRefreshing = loading && objects.isNotEmpty()
            show(ViewIds.progress, loading && objects.isEmpty())
            show(ViewIds.content_error, resource is Resource.Error && objects.isEmpty())
            show(ViewIds.empty, !loading && resource !is Resource.Error && objects.isEmpty())
        }
        confirm.setOnClickListener {
            // The tracked id may belong to an object no longer in the list, such as after a new
            // query; then the selection is cleared, which disables Confirm, and nothing is
            // returned.
            val item = adapter.currentList.firstOrNull { tracker.isSelected(it.id) }
                ?: run { tracker.selection.toList().forEach { tracker.deselect(it) }; return@setOnClickListener }
            // The address is the value of the first system value with the address key, as a
            // string, or null when there is none.
            val address = item.sysvalues?.firstOrNull { it.key == SyncedObject.SYS_KEY_ADDRESS }?.value?.toString()
            setResult(Activity.RESULT_OK, Intent().putExtra("object", Locality.NamedObject(item.id, item.ti, address)))
            finish()
        }
    }

    private fun show(id: Int, visible: Boolean) {
        findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the results subscription so the view model's stream stops updating the views of a
        // destroyed activity.
        objectsDisposable.unsubscribe()
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, ObjectSelectionActivity::class.java)
    }
}
