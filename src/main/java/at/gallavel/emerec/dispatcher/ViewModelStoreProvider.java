/*
 * Zero-argument function used by ViewModelLazy to obtain the activity's ViewModelStore, which
 * keeps the lazily created view model for reuse.
 */
package at.gallavel.emerec.dispatcher;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore>{
    final ComponentActivity activity;

    @Override
    public final ViewModelStore invoke() {
        // The store is read from the activity when invoked, not when this object is constructed.
        ViewModelStore store = this.activity.getViewModelStore();
        Intrinsics.checkExpressionValueIsNotNull(store, "viewModelStore");
        return store;
    }

    public ViewModelStoreProvider(ComponentActivity activity) {
        super(0);
        this.activity = activity;
    }
}
