/*
 * Screen that lists alert groups, lets the user filter them by typing, refresh, retry and pick
 * several, and returns the picked groups to its caller. onCreate builds the API service and hands
 * it to a lazily created view model, wires the search box, buttons and swipe refresh to that view
 * model, and attaches a SelectionTracker with Long keys to the adapter. The view model's alert
 * group stream is observed on the main thread and decides which of the list, empty text, progress
 * bar, error panel and snackbar are shown. The subscription is kept in a delegated property and
 * released in onDestroy, and confirming finishes with RESULT_OK and the chosen groups as
 * AlertGroupInfo values.
 */
package at.gallavel.emerec.dispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.selection.Selection;
import androidx.recyclerview.selection.SelectionPredicates;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.model.AlertGroup;
import at.gallavel.emerec.mobile.navigation.Resource;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.navigation.SubscriptionDelegateKt;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public final class AlertGroupSelectionActivity extends AppCompatActivity {
    /**
     * Property references that the delegates receive as metadata; filled once in the static
     * initializer before any instance exists.
     */
    static final KProperty[] $$delegatedProperties;
    /**
     * Single shared launcher; its constructor is private, so this is the only instance.
     */
    public static final Launcher LAUNCHER;
    /**
     * Backing store for alertGroupsSubscription, read and written only through the accessors below
     * with index 0 of $$delegatedProperties.
     */
    private final ReadWriteProperty subscriptionDelegate = SubscriptionDelegateKt.createDelegate();
    /**
     * Created on the first getViewModel call; ViewModelProviders keeps the model across
     * configuration changes of this activity.
     */
    private final Lazy<AlertGroupSelectionViewModel> viewModelLazy;
    /**
     * Last error snackbar shown, kept so a later emission can dismiss it.
     */
    private Snackbar snackbar;
    private AlertGroupAdapter adapter;
    /**
     * Set in onCreate before updateConfirmButton first runs, since that method reads it without a
     * null check.
     */
    private SelectionTracker<Long> tracker;
    private EmerecApi service;
    /**
     * Map from view id to view, created on first use by findCachedView.
     */
    private HashMap viewCache;

    // Property metadata handed to the delegates of alertGroupsSubscription and viewModel
    static {
        // Index 0 is alertGroupsSubscription and index 1 is viewModel. The accessors below index into
        // this array, so the order must stay.
        KProperty[] properties = new KProperty[2];
        MutablePropertyReference1Impl alertGroupsSubscriptionProperty = new MutablePropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(AlertGroupSelectionActivity.class), "alertGroupsSubscription",
                "getAlertGroupsSubscription()Lrx/Subscription;");
        Reflection.mutableProperty1(alertGroupsSubscriptionProperty);
        properties[0] = alertGroupsSubscriptionProperty;
        PropertyReference1Impl viewModelProperty = new PropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(AlertGroupSelectionActivity.class), "viewModel",
                "getViewModel()Lat/gallavel/emerec/dispatcher/AlertGroupSelectionViewModel;");
        Reflection.property1(viewModelProperty);
        properties[1] = viewModelProperty;
        $$delegatedProperties = properties;
        LAUNCHER = new Launcher();
    }

    public AlertGroupSelectionActivity() {
        // Passing the layout id lets the superclass set the content view during onCreate, so the
        // view lookups in onCreate find their views.
        super(R.layout.activity_list_selection);
        this.viewModelLazy = LazyKt.lazy(new Function0<AlertGroupSelectionViewModel>() {
            @Override
            public AlertGroupSelectionViewModel invoke() {
                // ViewModelFactory ignores the requested class and builds an
                // AlertGroupSelectionViewModel.
                return ViewModelProviders.of(AlertGroupSelectionActivity.this, new ViewModelFactory())
                        .get(AlertGroupSelectionViewModel.class);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RetrofitFactory retrofitFactory = RetrofitFactory.instance;
        String endpoint = AppConfig.getApiUrl(this);
        this.service = retrofitFactory.createRetrofit(this, endpoint).create(EmerecApi.class);
        // The view model receives the service before any listener or the alert group subscription
        // is attached below.
        this.getViewModel().setService(this.service);
        EditText input_query = (EditText)this.findCachedView(ViewIds.input_query);
        input_query.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each change, including clearing the box, sends the whole current text rather
                // than the edited part.
                AlertGroupSelectionActivity.this.getViewModel().search(String.valueOf(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        RecyclerView recycler_view = (RecyclerView)this.findCachedView(ViewIds.recycler_view);
        recycler_view.setLayoutManager(new LinearLayoutManager(this));
        this.adapter = new AlertGroupAdapter();
        RecyclerView adapterView = (RecyclerView)this.findCachedView(ViewIds.recycler_view);
        adapterView.setAdapter(this.adapter);
        ((Button)this.findCachedView(ViewIds.action_retry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Retry uses refresh's default, false.
                AlertGroupSelectionActivity.this.getViewModel().refresh(false);
            }
        });
        ((SwipeRefreshLayout)this.findCachedView(ViewIds.swipe_refresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                // Pull-to-refresh passes true, unlike the retry button, which passes false.
                AlertGroupSelectionActivity.this.getViewModel().refresh(true);
            }
        });
        RecyclerView selectionView = (RecyclerView)this.findCachedView(ViewIds.recycler_view);
        RecyclerView keyProviderView = (RecyclerView)this.findCachedView(ViewIds.recycler_view);
        RecyclerItemKeyProvider keyProvider = new RecyclerItemKeyProvider(keyProviderView);
        RecyclerView lookupView = (RecyclerView)this.findCachedView(ViewIds.recycler_view);
        MyItemDetailsLookup detailsLookup = new MyItemDetailsLookup(lookupView);
        StorageStrategy<Long> storageStrategy = StorageStrategy.createLongStorage();
        // The id "groups" names this selection, createLongStorage lets its Long keys be saved with
        // the activity state, and createSelectAnything allows any item and any number of items to
        // be picked.
        SelectionTracker selectionTracker = new SelectionTracker.Builder<>("groups", selectionView, keyProvider, detailsLookup, storageStrategy)
                .withSelectionPredicate(SelectionPredicates.createSelectAnything()).build();
        this.tracker = selectionTracker;
        // The adapter shares this exact tracker before the observer is added.
        this.adapter.setTracker(selectionTracker);
        this.tracker.addObserver(new SelectionTracker.SelectionObserver<Long>() {
            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                // Each selection change updates both the enabled state and the count label of the
                // confirm button.
                AlertGroupSelectionActivity.this.updateConfirmButton();
            }
        });
        // Run once up front so the button starts disabled with a count of zero before any
        // selection exists.
        this.updateConfirmButton();
        // observeOn moves every emission to the main thread, so the view changes below run on the
        // UI thread.
        Subscription subscription = this.getViewModel().getAlertGroups().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
            public final void call(Resource<List<AlertGroup>> resource) {
                List<AlertGroup> alertGroups = resource.getValue();
                // A missing value is treated as an empty list so the checks below never see null.
                if (alertGroups == null) {
                    alertGroups = CollectionsKt.emptyList();
                }

                RecyclerView recyclerView = (RecyclerView)AlertGroupSelectionActivity.this.findCachedView(ViewIds.recycler_view);
                // The list shows only with items, and the empty text only when not loading and there
                // are no items.
                recyclerView.setVisibility(!alertGroups.isEmpty() ? View.VISIBLE : View.GONE);
                TextView emptyView = (TextView)AlertGroupSelectionActivity.this.findCachedView(ViewIds.empty);
                boolean loading = resource instanceof Resource.Loading;
                emptyView.setVisibility(!loading && alertGroups.isEmpty() ? View.VISIBLE : View.GONE);
                // Full-screen state: a resource that is neither Success nor Empty and has no items
                // replaces the list with the progress bar or the error panel. For example, an
                // Error with no items shows content_error and hides swipe_refresh, while an Error
                // with items goes to the else branch, keeps the list and shows a snackbar.
                if (!(resource instanceof Resource.Success) && !(resource instanceof Resource.Empty) && alertGroups.isEmpty()) {
                    SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)AlertGroupSelectionActivity.this.findCachedView(ViewIds.swipe_refresh);
                    // The pull indicator is stopped because the progress bar shows loading in this
                    // state.
                    swipeRefresh.setRefreshing(false);
                    ProgressBar progress = (ProgressBar)AlertGroupSelectionActivity.this.findCachedView(ViewIds.progress);
                    progress.setVisibility(loading ? View.VISIBLE : View.GONE);
                    LinearLayout contentError = (LinearLayout)AlertGroupSelectionActivity.this.findCachedView(ViewIds.content_error);
                    boolean failed = resource instanceof Resource.Error;
                    contentError.setVisibility(failed ? View.VISIBLE : View.GONE);
                    SwipeRefreshLayout swipeRefreshView = (SwipeRefreshLayout)AlertGroupSelectionActivity.this.findCachedView(ViewIds.swipe_refresh);
                    swipeRefreshView.setVisibility(!failed ? View.VISIBLE : View.GONE);
                    Snackbar currentSnackbar = AlertGroupSelectionActivity.this.snackbar;
                    if (currentSnackbar != null) {
                        // Any older snackbar is dismissed since the full-screen state already
                        // reports the outcome.
                        currentSnackbar.dismiss();
                    }
                } else {
                    // Success and Empty always reach this branch, so an empty Success result
                    // clears the list too.
                    AlertGroupSelectionActivity.this.adapter.submitList(alertGroups);
                    SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)AlertGroupSelectionActivity.this.findCachedView(ViewIds.swipe_refresh);
                    // When Loading arrives with items, the pull indicator stays on and the current
                    // list remains visible.
                    swipeRefresh.setRefreshing(loading);
                    ProgressBar progress = (ProgressBar)AlertGroupSelectionActivity.this.findCachedView(ViewIds.progress);
                    progress.setVisibility(View.GONE);
                    SwipeRefreshLayout swipeRefreshView = (SwipeRefreshLayout)AlertGroupSelectionActivity.this.findCachedView(ViewIds.swipe_refresh);
                    swipeRefreshView.setVisibility(View.VISIBLE);
                    LinearLayout contentError = (LinearLayout)AlertGroupSelectionActivity.this.findCachedView(ViewIds.content_error);
                    contentError.setVisibility(View.GONE);
                    // With items on screen, a failure is reported by a short snackbar instead of
                    // the error panel.
                    if (resource instanceof Resource.Error) {
                        AlertGroupSelectionActivity activity = AlertGroupSelectionActivity.this;
                        // Its retry action refreshes the same way as pull-to-refresh.
                        Snackbar errorSnackbar = Snackbar.make((SwipeRefreshLayout)activity.findCachedView(ViewIds.swipe_refresh), R.string.error_overlay_title, Snackbar.LENGTH_SHORT)
                                .setAction(R.string.error_overlay_retry_button, new View.OnClickListener() {
                            @Override
                            public final void onClick(View it) {
                                AlertGroupSelectionActivity.this.getViewModel().refresh(true);
                            }
                        });
                        errorSnackbar.show();
                        // Stored so the next emission that is not an Error, or a full-screen
                        // state, can dismiss it.
                        activity.snackbar = errorSnackbar;
                    } else {
                        Snackbar currentSnackbar = AlertGroupSelectionActivity.this.snackbar;
                        if (currentSnackbar != null) {
                            currentSnackbar.dismiss();
                        }
                    }
                }

            }

            @Override
            public void call(Object value) {
                call((Resource<List<AlertGroup>>)value);
            }
        });
        // Stored through the delegate so onDestroy can release it.
        this.setAlertGroupsSubscription(subscription);
        ((Button)this.findCachedView(ViewIds.action_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                AlertGroupSelectionViewModel viewModel = AlertGroupSelectionActivity.this.getViewModel();
                Selection selection = AlertGroupSelectionActivity.this.tracker.getSelection();
                // The tracker's selected keys go to the view model, which returns the matching
                // AlertGroup objects.
                Iterable selectedGroups = viewModel.getSelectedGroups(selection);
                // collectionSizeOrDefault presizes the list with the real size when the iterable
                // is a Collection, and with 10 otherwise.
                Collection selected = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(selectedGroups, 10));
                for (AlertGroup alertGroup : (Iterable<AlertGroup>)selectedGroups) {
                    long id = alertGroup.getId();
                    String name = alertGroup.getName();
                    selected.add(new AlertGroupInfo(id, name));
                }

                // The chosen groups go back under the extra key "groups"; the activity then
                // closes.
                AlertGroupSelectionActivity.this.setResult(Activity.RESULT_OK, (new Intent()).putExtra("groups", new ArrayList(selected)));
                AlertGroupSelectionActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the subscription stops the stream from touching views of a destroyed activity.
        this.getAlertGroupsSubscription().unsubscribe();
    }

    private final void updateConfirmButton() {
        Button action_confirm = (Button)this.findCachedView(ViewIds.action_confirm);
        // Enabled only when at least one group is selected.
        action_confirm.setEnabled(this.tracker.hasSelection());
        Button confirmButton = (Button)this.findCachedView(ViewIds.action_confirm);
        Resources resources = this.getResources();
        int size = this.tracker.getSelection().size();
        Object[] formatArgs = new Object[1];
        formatArgs[0] = this.tracker.getSelection().size();
        // The selection size picks the plural form and also fills the format argument; in English,
        // 1 selects the singular text and 3 the plural.
        confirmButton.setText(resources.getQuantityString(R.plurals.alert_group_selection_action_confirm, size, formatArgs));
    }

    private final Subscription getAlertGroupsSubscription() {
        // Index 0 of $$delegatedProperties is the alertGroupsSubscription reference.
        return (Subscription)this.subscriptionDelegate.getValue(this, $$delegatedProperties[0]);
    }

    private final AlertGroupSelectionViewModel getViewModel() {
        return this.viewModelLazy.getValue();
    }

    private final void setAlertGroupsSubscription(Subscription subscription) {
        this.subscriptionDelegate.setValue(this, $$delegatedProperties[0], subscription);
    }

    /**
     * Each id is looked up with findViewById once and the result is reused; a null result is
     * stored, but since null reads as a miss, that id is looked up again next time.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // Keys are the boxed Integer ids.
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public static final class Launcher {
        private Launcher() {
        }

        /**
         * Plain explicit intent with no extras; a chosen selection comes back only when the screen
         * is started for a result.
         */
        public final Intent createIntent(Context context) {
            return new Intent(context, AlertGroupSelectionActivity.class);
        }
    }
}
