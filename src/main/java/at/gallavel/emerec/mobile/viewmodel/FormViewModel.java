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
    private final Lazy loginErrorLazy = LazyKt.lazy(LoginErrorLiveData.INSTANCE);
    private final Lazy firstnameLazy = LazyKt.lazy(FirstnameLiveData.INSTANCE);
    private final Lazy lastnameLazy = LazyKt.lazy(LastnameLiveData.INSTANCE);
    private final Lazy emailLazy = LazyKt.lazy(EmailLiveData.INSTANCE);

    /**
     * Returns email
     *
     * @return the email
     */
    public final MutableLiveData<String> getEmail() {
        Lazy delegate = this.emailLazy;
        // Unchecked cast, since Lazy is raw here; the factory fixes the element type.
        return (MutableLiveData) delegate.getValue();
    }

    /**
     * Returns firstname
     *
     * @return the firstname
     */
    public final MutableLiveData<String> getFirstname() {
        Lazy delegate = this.firstnameLazy;
        return (MutableLiveData) delegate.getValue();
    }

    /**
     * Returns lastname
     *
     * @return the lastname
     */
    public final MutableLiveData<String> getLastname() {
        Lazy delegate = this.lastnameLazy;
        return (MutableLiveData) delegate.getValue();
    }

    /**
     * Returns loginError
     *
     * @return the loginError
     */
    public final MutableLiveData<LoginError> getLoginError() {
        Lazy delegate = this.loginErrorLazy;
        return (MutableLiveData) delegate.getValue();
    }
}
