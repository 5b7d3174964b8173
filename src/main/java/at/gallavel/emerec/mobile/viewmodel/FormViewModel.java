/*
 * Holds the form's observable values: first name, last name, email and login error. Each
 * MutableLiveData is created by its factory singleton on the first getter call, and the same
 * instance is returned afterwards, so observers and writers share it for the ViewModel's lifetime.
 */
package at.gallavel.emerec.mobile.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import at.gallavel.emerec.mobile.model.LoginError;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class FormViewModel extends ViewModel {
    /**
     * LazyKt.lazy defaults to synchronized initialization, so concurrent first calls still create
     * only one object.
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
        return (MutableLiveData) this.emailLazy.getValue();
    }

    /**
     * Returns firstname
     *
     * @return the firstname
     */
    public final MutableLiveData<String> getFirstname() {
        return (MutableLiveData) this.firstnameLazy.getValue();
    }

    /**
     * Returns lastname
     *
     * @return the lastname
     */
    public final MutableLiveData<String> getLastname() {
        return (MutableLiveData) this.lastnameLazy.getValue();
    }

    /**
     * Returns loginError
     *
     * @return the loginError
     */
    public final MutableLiveData<LoginError> getLoginError() {
        return (MutableLiveData) this.loginErrorLazy.getValue();
    }
}
