/*
 * Accumulator for an RxJava scan that carries the last non-null value forward. When the new
 * Resource has no value but the previous one does, the new one is rebuilt with the previous value,
 * keeping its kind and error.
 */
package at.gallavel.emerec.mobile.navigation;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import rx.functions.Func2;

/**
 * Carries the previous value over into an element that lost its value.
 */
final class KeepDataFunc implements Func2 {
    public static final KeepDataFunc KEEP_DATA = new KeepDataFunc();

    public final Resource call(Resource t1, Resource t2) {
        Intrinsics.checkParameterIsNotNull(t1, "t1");
        Intrinsics.checkParameterIsNotNull(t2, "t2");
        // Only Error and Loading take t1's value; Success keeps its null and Empty stays empty.
        // For example, Success(list) followed by Loading(null) yields Loading(list).
        if (t2.getValue() == null && t1.getValue() != null) {
            Object it = t2;
            Object replacement;
            if (it instanceof Resource.Empty) {
                replacement = new Resource.Empty();
            } else if (it instanceof Resource.Success) {
                replacement = it;
            } else if (it instanceof Resource.Error) {
                Object error = ((Resource.Error) it).getError();
                replacement = new Resource.Error(t1.getValue(), (Throwable) error);
            } else {
                if (!(it instanceof Resource.Loading)) {
                    throw new NoWhenBranchMatchedException();
                }

                replacement = new Resource.Loading(t1.getValue());
            }

            t2 = (Resource) replacement;
        }
        return t2;
    }

    @Override
    public Object call(Object previous, Object current) {
        return call((Resource) previous, (Resource) current);
    }
}
