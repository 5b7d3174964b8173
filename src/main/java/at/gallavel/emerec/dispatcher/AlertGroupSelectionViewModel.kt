package at.gallavel.emerec.dispatcher

import androidx.lifecycle.ViewModel
import androidx.recyclerview.selection.Selection
import at.gallavel.emerec.mobile.model.AlertGroup
import at.gallavel.emerec.mobile.navigation.Resource
import at.gallavel.emerec.mobile.navigation.ResourceKt
import at.gallavel.emerec.mobile.rest.EmerecApi
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subscriptions.Subscriptions

/**
 * Loads the alert groups from data/AlertGroups, again on every refresh, and shows those whose name
 * contains the search text. All subscribers share the latest result.
 */
class AlertGroupSelectionViewModel : ViewModel() {
    lateinit var service: EmerecApi
    private val query = BehaviorSubject.create("")
    private val refreshes = PublishSubject.create<Unit>()
    private var groups: List<AlertGroup> = emptyList()
    private var groupsDisposable: Subscription = Subscriptions.unsubscribed()

    val alertGroups: Observable<Resource<List<AlertGroup>>> = ResourceKt.mapResource(
        Observable.combineLatest(
            ResourceKt.keepData(refreshes.startWith(Unit).switchMap {
                ResourceKt.asResource(service.alertGroups.subscribeOn(Schedulers.io()).toObservable(), null)
            }).doOnNext { groups = it.value.orEmpty() },
            query
        ) { resource, _ -> resource }
    ) { list: List<AlertGroup> -> list.filter { it.name.orEmpty().contains(query.value.trim(), true) } }
        .replay(1).autoConnect(1) { groupsDisposable = it }

    fun search(text: String) = query.onNext(text)

    // Every refresh reloads; force only tells a pull from a retry.
    fun refresh(force: Boolean = false) = refreshes.onNext(Unit)

    /** The loaded groups whose ids are selected, whether or not the filter shows them now. */
    fun getSelectedGroups(selection: Selection<Long>): Iterable<AlertGroup> = groups.filter { selection.contains(it.id) }

    override fun onCleared() = groupsDisposable.unsubscribe()
}
