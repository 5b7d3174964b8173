/*
 * Shows one event's attendance: totals of accepted, later and rejected responses, plus a list of
 * individual responses, both fed by RxJava streams from an activity-scoped view model.
 * onViewCreated builds the list, subscribes to both streams on the main thread and wires up the
 * refresh triggers. onDestroyView drops the subscriptions and the view cache, so a recreated view
 * starts fresh. The view model is created lazily on first use and takes the event id from the
 * fragment arguments, so the fragment must be built through Companion.newInstance. Loading, error,
 * permission and migration states are shown by toggling the visibility of layout panels.
 */
package at.gallavel.emerec.feed.attendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.model.MobileUserStatus;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.Resource;
import at.gallavel.emerec.mobile.onboarding.OnboardingActivity;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;

import retrofit2.adapter.rxjava.HttpException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public final class ResponseOverviewFragment extends Fragment {
    private ResponseAdapter adapter;
    /**
     * Maps view ids to views of the current root. findCachedView fills it and onDestroyView
     * empties it.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Scoped to the activity, so fragments of the same activity share one instance. Each fragment
     * instance still sets its own event id on first access, replacing any earlier id.
     */
    private final Lazy<AttendanceViewModel> viewModelLazy = LazyKt.lazy(new Function0<AttendanceViewModel>() {
        @Override
        public final AttendanceViewModel invoke() {
            FragmentActivity activity = requireActivity();
            Context context = requireContext();
            AttendanceViewModel viewModel = ViewModelProviders.of(activity, new AttendanceViewModelFactory(context))
                    .get(AttendanceViewModel.class);
            viewModel.setLastEventId(requireArguments().getLong("id"));
            return viewModel;
        }
    });
    /**
     * Holds both stream subscriptions. clear() in onDestroyView unsubscribes them but leaves the
     * composite usable for the next onViewCreated.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public static final ResponseOverviewFragment.Companion companion = new ResponseOverviewFragment.Companion();

    public ResponseOverviewFragment() {
        super(R.layout.fragment_response_overview);
    }

    private final AttendanceViewModel getViewModel() {
        return this.viewModelLazy.getValue();
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Stream callbacks touch views, so they stop when the view goes. The cache is emptied so
        // that a recreated view is not served stale references.
        this.subscriptions.clear();
        clearViewCache();
    }

    public void onStart() {
        super.onStart();
        // Data reloads with false each time the fragment starts; the user-triggered swipe and
        // retry pass true.
        this.getViewModel().refresh(false);
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((RecyclerView)this.findCachedView(ViewIds.recycler_view)).setLayoutManager(new LinearLayoutManager(requireContext()));
        // A new adapter is made for each view, and the data observer registered below attaches to
        // this instance.
        this.adapter = new ResponseAdapter();
        RecyclerView recyclerView = (RecyclerView)this.findCachedView(ViewIds.recycler_view);
        recyclerView.setAdapter(this.adapter);
        ((RecyclerView)this.findCachedView(ViewIds.recycler_view)).addItemDecoration(new ResponseOverviewFragment.SpacingItemDecoration());
        Subscription responsesSubscription = this.getViewModel().getResponses().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Resource<List<MobileUserStatus>>>() {
            public final void call(Resource<List<MobileUserStatus>> res) {
                // A resource without a value sorts to an empty list, which clears the rows.
                List<MobileUserStatus> iterable = res.getValue();
                // Group by response state, then order by last and first name.
                List<MobileUserStatus> sorted = CollectionsKt.sortedWith(
                        iterable == null ? CollectionsKt.<MobileUserStatus>emptyList() : iterable,
                        ComparisonsKt.<MobileUserStatus>compareBy(ResponseStateSelector.INSTANCE, LastNameSelector.INSTANCE, FirstNameSelector.INSTANCE));
                adapter.submitList(sorted);
                SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.swipe_refresh);
                // The swipe spinner shows only while reloading with data already on screen. A
                // first load with nothing to show uses the progress bar driven by the counts
                // stream instead.
                swipeRefresh.setRefreshing(res instanceof Resource.Loading && res.getValue() != null);
            }
        });
        this.subscriptions.add(responsesSubscription);
        ((SwipeRefreshLayout)this.findCachedView(ViewIds.swipe_refresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public final void onRefresh() {
                getViewModel().refresh(true);
            }
        });
        RecyclerView.Adapter adapter = this.adapter;

        // Spacing depends on each item's neighbour, so any insert, removal, move or change can
        // shift a group boundary. For example, removing the last item of a state group makes the
        // next group start one row earlier, so decorations must be recomputed.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public final void refreshDecorations() {
                RecyclerView recyclerView = (RecyclerView)ResponseOverviewFragment.this.findCachedView(ViewIds.recycler_view);
                // findCachedView yields null when the fragment has no root view, so adapter events
                // that arrive then are ignored.
                if (recyclerView != null) {
                    recyclerView.invalidateItemDecorations();
                }

            }

            public void onChanged() {
                this.refreshDecorations();
            }

            public void onItemRangeChanged(int positionStart, int itemCount) {
                this.refreshDecorations();
            }

            public void onItemRangeInserted(int positionStart, int itemCount) {
                this.refreshDecorations();
            }

            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                this.refreshDecorations();
            }

            public void onItemRangeRemoved(int positionStart, int itemCount) {
                this.refreshDecorations();
            }

            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                this.refreshDecorations();
            }
        });
        ((Button)this.findCachedView(ViewIds.migrationButton)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                Intent onboarding = new Intent(requireContext(), OnboardingActivity.class);
                onboarding.setAction("ACTION_MIGRATE");
                // NEW_TASK together with CLEAR_TASK finishes the current task's activities, so
                // onboarding starts as the task's only activity.
                onboarding.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(onboarding);
            }
        });
        // The migration overlay's visibility follows the stored flag, which is read once per view
        // creation.
        Boolean accountMigrated = AppPreferences.getMigratedAccount(requireContext());
        if (accountMigrated) {
            LinearLayout migrationOverlay = (LinearLayout)this.findCachedView(ViewIds.migrationOverlay);
            migrationOverlay.setVisibility(View.VISIBLE);
        } else {
            LinearLayout migrationOverlay = (LinearLayout)this.findCachedView(ViewIds.migrationOverlay);
            migrationOverlay.setVisibility(View.GONE);
        }

        // Locale-aware integer formatting, e.g. 1234 shows as "1,234" in an English locale.
        final NumberFormat formatter = NumberFormat.getIntegerInstance();
        Subscription countsSubscription = this.getViewModel().getCounts().observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Resource<AttendanceCounts>>() {
            public final void call(Resource<AttendanceCounts> res) {
                ProgressBar progressBar = (ProgressBar)ResponseOverviewFragment.this.findCachedView(ViewIds.progress_responses);
                boolean progressValue;
                // The progress bar appears only on a first load, when there is no earlier value to
                // show.
                if (res instanceof Resource.Loading && res.getValue() == null) {
                    progressValue = true;
                } else {
                    progressValue = false;
                }

                progressBar.setVisibility(progressValue ? View.VISIBLE : View.GONE);
                // Error panels appear only when no value is available; an error that arrives with
                // cached counts keeps showing those counts.
                if (res instanceof Resource.Error && res.getValue() == null) {
                    Throwable error = ((Resource.Error) res).getError();
                    // HTTP 403 means the user may not see the responses.
                    boolean hasPermissionProblem = error instanceof HttpException
                            && ((HttpException) error).response().code() == 403;
                    LinearLayout errorResponses = (LinearLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.error_responses);
                    errorResponses.setVisibility(!hasPermissionProblem ? View.VISIBLE : View.GONE);
                    LinearLayout errorPermission = (LinearLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.error_permission);
                    errorPermission.setVisibility(hasPermissionProblem ? View.VISIBLE : View.GONE);
                } else {
                    LinearLayout errorResponses = (LinearLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.error_responses);
                    errorResponses.setVisibility(View.GONE);
                    LinearLayout errorPermission = (LinearLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.error_permission);
                    errorPermission.setVisibility(View.GONE);
                }

                boolean hasCachedData;
                // Content visibility follows whether any counts value exists, whatever the
                // resource kind.
                if (res.getValue() == null) {
                    hasCachedData = false;
                } else {
                    hasCachedData = true;
                }

                LinearLayout responsesContent = (LinearLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.responses_content);
                responsesContent.setVisibility(hasCachedData ? View.VISIBLE : View.GONE);
                if (hasCachedData) {
                    AttendanceCounts count = res.getValue();
                    TextView responsesRejected = (TextView)ResponseOverviewFragment.this.findCachedView(ViewIds.responses_rejected);
                    responsesRejected.setText(formatter.format(count.getRejected()));
                    TextView responsesLater = (TextView)ResponseOverviewFragment.this.findCachedView(ViewIds.responses_later);
                    responsesLater.setText(formatter.format(count.getLater()));
                    TextView responsesAccepted = (TextView)ResponseOverviewFragment.this.findCachedView(ViewIds.responses_accepted);
                    responsesAccepted.setText(formatter.format(count.getAccepted()));
                }

                // This runs last on every emission, so it overrides all panels set above. Without
                // the details flag, the screen always shows the permission panel and hides
                // progress, totals, list and generic error.
                boolean showInsights = ResponseOverviewFragment.this.requireArguments().getBoolean("EXTRA_SHOW_RESPONSE_DETAILS", false);
                if (!showInsights) {
                    ProgressBar progressResponses = (ProgressBar)ResponseOverviewFragment.this.findCachedView(ViewIds.progress_responses);
                    progressResponses.setVisibility(View.GONE);
                    LinearLayout errorPermission = (LinearLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.error_permission);
                    errorPermission.setVisibility(View.VISIBLE);
                    LinearLayout hiddenContent = (LinearLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.responses_content);
                    hiddenContent.setVisibility(View.GONE);
                    RecyclerView recyclerView = (RecyclerView)ResponseOverviewFragment.this.findCachedView(ViewIds.recycler_view);
                    recyclerView.setVisibility(View.GONE);
                    LinearLayout errorResponses = (LinearLayout)ResponseOverviewFragment.this.findCachedView(ViewIds.error_responses);
                    errorResponses.setVisibility(View.GONE);
                }
            }
        });
        this.subscriptions.add(countsSubscription);
        ((Button)this.findCachedView(ViewIds.responses_error_retry)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                // Retry forces a refresh the same way a swipe does.
                getViewModel().refresh(true);
            }
        });
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    // Looks up views of the fragment's root by id and caches them until the view is destroyed.
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A null entry counts as a miss, so an id that is absent from the layout is searched again
        // on every call.
        if (view == null) {
            View root = getView();
            // Without a root view nothing is cached and null is returned, so a later call made
            // once the view exists still finds the view.
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;

        // Adds spacing above the first item of each group of equal view types.
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Both the adapter position -1, given for views not in the adapter, and position 0
            // fail this test, so the first row never gets top spacing.
            int position = parent.getChildAdapterPosition(view);
            if (position > 0) {
                int itemViewType = parent.getAdapter().getItemViewType(position);
                // Types equal the response state, so with the list sorted by state a gap appears
                // once per group. For example, states 0, 0, 2 put spacing above the third row
                // only.
                if (itemViewType != parent.getAdapter().getItemViewType(position - 1)) {
                    outRect.top = spacing;
                }
            }
        }

        public SpacingItemDecoration() {
            Context context = ResponseOverviewFragment.this.requireContext();
            // Read once per decoration. requireContext needs the fragment to be attached, which
            // holds in onViewCreated, where the decoration is built.
            this.spacing = context.getResources().getDimensionPixelOffset(R.dimen.content_padding_normal);
        }
    }

    /**
     * Factory reached through the static companion field; it supplies the arguments the fragment
     * reads.
     */
    public static final class Companion {
        /**
         * The view model reads "id" and the counts handler reads the details flag from these
         * arguments. A fragment built without them has no arguments, and requireArguments throws.
         */
        @NonNull
        public final Fragment newInstance(long id, boolean showResponseDetails) {
            ResponseOverviewFragment fragment = new ResponseOverviewFragment();
            Bundle args = new Bundle();
            args.putLong("id", id);
            args.putBoolean("EXTRA_SHOW_RESPONSE_DETAILS", showResponseDetails);
            fragment.setArguments(args);
            return fragment;
        }

        private Companion() {
        }
    }
}
