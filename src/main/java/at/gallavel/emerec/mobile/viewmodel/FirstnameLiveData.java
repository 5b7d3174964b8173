/*
 * Zero-argument function singleton: FormViewModel hands INSTANCE to LazyKt.lazy, and invoke
 * creates the empty MutableLiveData for the first-name field when first read.
 */
package at.gallavel.emerec.mobile.viewmodel;

import androidx.lifecycle.MutableLiveData;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FirstnameLiveData extends Lambda<MutableLiveData<String>> implements Function0<MutableLiveData<String>> {

    public static final FirstnameLiveData INSTANCE = new FirstnameLiveData();

    FirstnameLiveData() {
        super(0);
    }

    @Override
    public final MutableLiveData<String> invoke() {
        return new MutableLiveData<>();
    }
}
