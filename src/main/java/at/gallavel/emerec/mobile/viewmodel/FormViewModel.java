package at.gallavel.emerec.mobile.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import at.gallavel.emerec.mobile.model.LoginError;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Each field's LiveData is created on first access, and the same instance is returned afterwards
 * for the life of this view model.
 */
public final class FormViewModel extends ViewModel {
    /**
     * The factory singletons build a new MutableLiveData per call, so view models never share
     * state.
     */
    private final Lazy loginError$delegate = LazyKt.lazy(LoginErrorLiveData.INSTANCE);
    private final Lazy firstname$delegate = LazyKt.lazy(FirstnameLiveData.INSTANCE);
    private final Lazy lastname$delegate = LazyKt.lazy(LastnameLiveData.INSTANCE);
    private final Lazy email$delegate = LazyKt.lazy(EmailLiveData.INSTANCE);

    /**
     * Returns email
     *
     * @return the email
     */
    public final MutableLiveData<String> getEmail2() {
        Lazy delegate = this.email$delegate;
        // Unchecked cast, since Lazy is raw here; the factory fixes the element type.
        return (MutableLiveData) delegate.getValue();
    }

    /**
     * Returns firstname
     *
     * @return the firstname
     */
    public final MutableLiveData<String> getFirstname2() {
        Lazy delegate = this.firstname$delegate;
        return (MutableLiveData) delegate.getValue();
    }

    /**
     * Returns lastname
     *
     * @return the lastname
     */
    public final MutableLiveData<String> getLastname2() {
        Lazy delegate = this.lastname$delegate;
        return (MutableLiveData) delegate.getValue();
    }

    /**
     * Returns loginError
     *
     * @return the loginError
     */
    public final MutableLiveData<LoginError> getLoginError2() {
        Lazy delegate = this.loginError$delegate;
        return (MutableLiveData) delegate.getValue();
    }
}
