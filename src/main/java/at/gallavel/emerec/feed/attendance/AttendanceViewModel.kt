/*
 * Fetches the responses to the operation in lastEventId and publishes them through a
 * BehaviorSubject, so late subscribers get the latest Resource. counts tallies the response states
 * of each emitted list. Callers set lastEventId and then call refresh, which skips a reload for
 * the same operation unless forced.
 */
package at.gallavel.emerec.feed.attendance

import android.content.Context
import androidx.lifecycle.ViewModel
import at.gallavel.emerec.mobile.model.MobileUserStatus
import at.gallavel.emerec.mobile.model.ResponseState
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.Resource
import at.gallavel.emerec.mobile.navigation.ResourceKt
import at.gallavel.emerec.mobile.navigation.SubscriptionDelegateKt
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject

/**
 * The members' responses to one operation (data/OperationResponses/{id}) and their counts, as
 * Resource streams that keep the last data while loading again or after an error.
 */
class AttendanceViewModel(private val context: Context) : ViewModel() {
    var lastEventId = -1L
    /**
     * The id last requested. Both ids start at -1, so refresh without a set id or force does
     * nothing.
     */
    private var loadedEventId = -1L
    private val subject = BehaviorSubject.create<Resource<List<MobileUserStatus>>>()
    private var subscription: Subscription by SubscriptionDelegateKt.createDelegate()

    val responses: Observable<Resource<List<MobileUserStatus>>> = ResourceKt.keepData(subject)

    /**
     * Each state is compared to an enum ordinal; a response with any other state counts in none of
     * the three.
     */
    val counts: Observable<Resource<AttendanceCounts>> = ResourceKt.mapResource(responses) { list ->
        AttendanceCounts(
            list.count { it.responseState == ResponseState.COMING.ordinal },
            list.count { it.responseState == ResponseState.COMING_LATER.ordinal },
            list.count { it.responseState == ResponseState.NOT_COMING.ordinal })
    }

    /** Loads the responses unless they are already loaded for this operation and force is false. */
    fun refresh(force: Boolean = false) {
        // With lastEventId 7 already loaded, refresh() returns at once and refresh(true) loads
        // again; setting lastEventId to 8 loads without force.
        if (!force && loadedEventId == lastEventId) return
        loadedEventId = lastEventId
        val api = RetrofitFactory.instance.createRetrofit(context, AppConfig.getApiUrl(context))
            .create(EmerecApi::class.java)
        subscription = ResourceKt.asResource(api.getOperationResponses(lastEventId).toObservable()
            .subscribeOn(Schedulers.io()), null)
            .subscribe { subject.onNext(it) }
    }

    override fun onCleared() {
        subscription.unsubscribe()
    }
}
