/*
 * Zero-argument function singleton: FormViewModel passes INSTANCE to LazyKt.lazy, and invoke
 * creates the empty MutableLiveData of LoginError when getLoginError is first called.
 */
package at.gallavel.emerec.mobile.viewmodel;

import androidx.lifecycle.MutableLiveData;

import at.gallavel.emerec.mobile.model.LoginError;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LoginErrorLiveData extends Lambda<MutableLiveData<LoginError>> implements Function0<MutableLiveData<LoginError>> {

    public static final LoginErrorLiveData INSTANCE = new LoginErrorLiveData();

    LoginErrorLiveData() {
        // Arity 0, matching the Function0 interface of Kotlin's Lambda base.
        super(0);
    }

    @Override
    public final MutableLiveData<LoginError> invoke() {
        return new MutableLiveData<>();
    }
}
