/*
 * Holds the state of the create-operation form: primary and secondary text, a locality, the chosen
 * alert groups and keyword titles loaded from the API. Each text is mapped to a SearchState, and a
 * MediatorLiveData combines the text sources with the group list into canSubmit. submitOperation
 * builds an OperationInfo whose shape depends on the locality type, sends it through the service
 * on an IO thread and posts the result to operationResult. service must be set before fetchTitles
 * or submitOperation is called, and onCleared stops both tracked subscriptions.
 */
package at.gallavel.emerec.dispatcher;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import at.gallavel.emerec.mobile.model.OperationInfo;
import at.gallavel.emerec.mobile.model.StructuredAddress;
import at.gallavel.emerec.mobile.navigation.Resource;
import at.gallavel.emerec.mobile.navigation.ResourceKt;
import at.gallavel.emerec.mobile.navigation.SubscriptionDelegateKt;
import at.gallavel.emerec.mobile.rest.EmerecApi;

import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

public final class OperationViewModel extends ViewModel {

    /**
     * This is the Kotlin property reference used as the key when the sendDisposable delegate is
     * read or written.
     */
    static final KProperty[] $$delegatedProperties;
    private final MutableLiveData<List<AlertGroupInfo>> alertGroups;
    private final LiveData<Boolean> canSubmit;
    private final MutableLiveData<List<String>> itemTitles;
    private MutableLiveData<Locality> locality;
    private final MutableLiveData<Resource<?>> operationResult;
    private MutableLiveData<String> primaryText;
    private final LiveData<SearchState> primaryState;
    private MutableLiveData<String> secondaryText;
    private final LiveData<SearchState> secondaryState;
    public EmerecApi service;
    /**
     * Stores the subscription of the most recent submit. getSendDisposable reads it to block a
     * second send while the first is still running.
     */
    private final ReadWriteProperty sendDisposableDelegate;
    /**
     * It starts as an already-unsubscribed subscription, so onCleared can unsubscribe it even if
     * fetchTitles never ran.
     */
    private Subscription titlesSubscription;

    static {
        MutablePropertyReference1Impl reference = new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(OperationViewModel.class), "sendDisposable", "getSendDisposable()Lrx/Subscription;");
        Reflection.mutableProperty1(reference);
        $$delegatedProperties = new KProperty[]{reference};
    }

    public OperationViewModel() {
        Subscription unsubscribed = Subscriptions.unsubscribed();
        ReadWriteProperty delegate = SubscriptionDelegateKt.createDelegate();
        this.sendDisposableDelegate = delegate;
        this.titlesSubscription = unsubscribed;
        this.itemTitles = new MutableLiveData<>();
        // Both texts start empty. The mappers turn an empty primary text into Dismissed, so
        // canSubmit is false until a title is entered.
        this.primaryText = new MutableLiveData<>("");
        this.secondaryText = new MutableLiveData<>("");
        this.locality = new MutableLiveData<>();
        this.alertGroups = new MutableLiveData<>();
        this.operationResult = new MutableLiveData<>();
        // Each text is mapped to a SearchState whenever it changes. For example, a 120-character
        // string becomes Selected(100) and "Fire" becomes Idle.
        this.primaryState = Transformations.map(this.primaryText, new PrimaryTextMapper<>()::apply);
        this.secondaryState = Transformations.map(this.secondaryText, new SecondaryTextMapper<>()::apply);
        // The mediator gets three sources: both text states and the group list. The group-list
        // observer sets the mediator's value to canSubmitFor.
        MediatorLiveData<Boolean> mediator = new MediatorLiveData<>();
        mediator.addSource(this.primaryState, new TitleStateObserver(mediator, this));
        mediator.addSource(this.secondaryState, new DescriptionStateObserver(mediator, this));
        mediator.addSource(this.alertGroups, new AlertGroupsObserver(mediator, this));
        this.canSubmit = mediator;
    }

    /**
     * A static entry point that lets the observer classes reach the private check.
     */
    public static final boolean canSubmitFor(OperationViewModel viewModel) {
        return viewModel.computeCanSubmit();
    }

    /**
     * Submitting needs a primary state of Idle (non-blank and at most 100 characters), a secondary
     * state of Idle or Dismissed (blank is allowed), and at least one alert group. A state with no
     * value yet fails the instanceof test, so the result is false.
     */
    private final boolean computeCanSubmit() {
        boolean primaryIdle = this.primaryState.getValue() instanceof SearchState.Idle;
        boolean secondaryIdleOrDismissed = this.secondaryState.getValue() instanceof SearchState.Idle || this.secondaryState.getValue() instanceof SearchState.Dismissed;

        Collection<AlertGroupInfo> alertGroups = this.alertGroups.getValue();
        boolean hasAlertGroups = alertGroups != null && !alertGroups.isEmpty();

        return primaryIdle && secondaryIdleOrDismissed && hasAlertGroups;
    }

    /**
     * Appends the new groups and drops later duplicates by group id, so the first entry wins.
     * Current [A(1), B(2)] plus [B'(2), C(3)] gives [A, B, C]. setValue requires the main thread.
     */
    public final void addAlertGroups(ArrayList<AlertGroupInfo> newGroups) {
        List<AlertGroupInfo> current = this.alertGroups.getValue();
        if (current == null) {
            current = CollectionsKt.emptyList();
        }

        Iterable<AlertGroupInfo> combined = CollectionsKt.plus(current, newGroups);
        HashSet<Object> seenIds = new HashSet<>();
        ArrayList<AlertGroupInfo> distinctGroups = new ArrayList<>();

        // keeps the first group for every group id
        for (AlertGroupInfo alertGroup : combined) {
            if (seenIds.add(alertGroup.getGroupId())) {
                distinctGroups.add(alertGroup);
            }
        }

        this.alertGroups.setValue(distinctGroups);
    }

    public final MutableLiveData<List<AlertGroupInfo>> getAlertGroups() {
        return this.alertGroups;
    }

    public final MutableLiveData<String> getPrimaryText() {
        return this.primaryText;
    }

    public final LiveData<SearchState> getPrimaryState() {
        return this.primaryState;
    }

    public final MutableLiveData<Locality> getLocality() {
        return this.locality;
    }

    public final MutableLiveData<String> getSecondaryText() {
        return this.secondaryText;
    }

    public final LiveData<SearchState> getSecondaryState() {
        return this.secondaryState;
    }

    public final MutableLiveData<Resource<?>> getOperationResult() {
        return this.operationResult;
    }

    public final MutableLiveData<List<String>> getItemTitles() {
        return this.itemTitles;
    }

    public final LiveData<Boolean> getCanSubmit() {
        return this.canSubmit;
    }

    public final void fetchTitles() {
        // The keywords are fetched and mapped to titles on an IO thread and then delivered on the
        // main thread, where setValue is allowed. Errors go to Crashlytics through ErrorRecorder.
        this.titlesSubscription = this.service.getOperationKeyWords().subscribeOn(Schedulers.io()).map(TitleExtractor.INSTANCE).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<String>>() {
            @Override
            public final void call(List<String> titles) {
                OperationViewModel.this.getItemTitles().setValue(titles);
            }
        }, ErrorRecorder.INSTANCE);
    }

    /**
     * Builds a new list from the groups whose id passes the comparison below and sets it, so
     * observers receive a new value and canSubmit is recomputed.
     */
    public final void removeAlertGroup(AlertGroupInfo group) {
        List<AlertGroupInfo> current = this.alertGroups.getValue();
        if (current == null) {
            current = CollectionsKt.emptyList();
        }

        List<AlertGroupInfo> remaining = new ArrayList<>();

        for (AlertGroupInfo alertGroup : current) {
            if (alertGroup.getGroupId() != group.getGroupId()) {
                remaining.add(alertGroup);
            }
        }

        this.alertGroups.setValue(remaining);
    }

    public final void submitOperation() {
        List<Long> groups;
        OperationInfo operation;

        // A send whose subscription has not ended yet blocks any new one, which prevents a double
        // submit.
        if (!this.getSendDisposable().isUnsubscribed()) {
            return;
        }

        Locality locality = this.locality.getValue();
        // A named object is sent by its id, together with the group ids.
        if (locality instanceof Locality.NamedObject) {
            String primaryText = this.primaryText.getValue();
            String secondaryText = this.secondaryText.getValue();

            if (primaryText == null) {
                primaryText = "";
            }

            String description = "";
            if (secondaryText != null) {
                description = secondaryText;
            }

            Long facilityId = ((Locality.NamedObject) locality).getId();

            List<AlertGroupInfo> alertGroups = this.alertGroups.getValue();

            if (alertGroups != null) {
                groups = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(alertGroups, 10));
                for (AlertGroupInfo alertGroup : alertGroups) {
                    groups.add(alertGroup.getGroupId());
                }
            } else {
                groups = CollectionsKt.emptyList();
            }

            operation = new OperationInfo(primaryText, description, facilityId, groups);
        } else if (locality instanceof Locality.Address) {
            String primaryText = this.primaryText.getValue();
            String secondaryText = this.secondaryText.getValue();

            if (primaryText == null) {
                primaryText = "";
            }

            String description = secondaryText;
            if (secondaryText == null) {
                description = "";
            }

            Locality.Address address = (Locality.Address) locality;
            StructuredAddress location = new StructuredAddress(
                    address.getName(),
                    address.getLatitude(),
                    address.getLongitude(),
                    address.getCountryCode(),
                    address.getCountry(),
                    address.getPostalCode(),
                    address.getAdminArea(),
                    address.getSubAdminArea(),
                    address.getLocality(),
                    address.getSubLocality(),
                    address.getThoroughfare(),
                    address.getSubThoroughfare());

            List<AlertGroupInfo> alertGroups = this.alertGroups.getValue();

            if (alertGroups != null) {
                groups = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(alertGroups, 10));
                for (AlertGroupInfo alertGroup : alertGroups) {
                    groups.add(alertGroup.getGroupId());
                }
            } else {
                groups = CollectionsKt.emptyList();
            }

            operation = new OperationInfo(primaryText, description, location, groups);
        } else {
            // no locality selected
            String primaryText = this.primaryText.getValue();
            String secondaryText = this.secondaryText.getValue();
            if (primaryText == null) {
                primaryText = "";
            }

            if (secondaryText == null) {
                secondaryText = "";
            }

            List<AlertGroupInfo> alertGroups = this.alertGroups.getValue();

            if (alertGroups != null) {
                groups = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(alertGroups, 10));
                for (AlertGroupInfo alertGroup : alertGroups) {
                    groups.add(alertGroup.getGroupId());
                }
            } else {
                groups = CollectionsKt.emptyList();
            }

            // Without a usable locality, only the texts and the group ids are sent.
            operation = new OperationInfo(primaryText, secondaryText, groups);
        }

        Observable<ResponseBody> observable = this.service.createOperation(operation);

        // There is no observeOn, so the result arrives on an IO thread; postValue hands it to the
        // main thread, where setValue would be required.
        Subscription subscription = ResourceKt.asResource(observable, null).subscribeOn(Schedulers.io()).subscribe(new Action1<Resource<ResponseBody>>() {
            @Override
            public final void call(Resource<ResponseBody> result) {
                OperationViewModel.this.getOperationResult().postValue(result);
            }
        });
        // Storing the subscription is what lets the guard at the top and onCleared see this send.
        this.sendDisposableDelegate.setValue(this, $$delegatedProperties[0], subscription);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops the tracked subscriptions when the view model is discarded.
        this.getSendDisposable().unsubscribe();
        this.titlesSubscription.unsubscribe();
    }

    public final void setService(EmerecApi service) {
        this.service = service;
    }

    public final void setLocality(Locality locality) {
        this.locality.setValue(locality);
    }

    /**
     * Reads the current submit subscription through the Kotlin delegate.
     */
    private Subscription getSendDisposable() {
        return (Subscription) this.sendDisposableDelegate.getValue(this, $$delegatedProperties[0]);
    }
}
