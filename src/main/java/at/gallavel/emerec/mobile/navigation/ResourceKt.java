/*
 * RxJava 1 operators that lift plain streams into Resource streams and transform them. asResource
 * wraps each value as Success, emits Loading first and turns an error into a final Error. keepData
 * preserves the last value across later Loading or Error states. mapResource applies a function to
 * the contained value while keeping the kind.
 */
package at.gallavel.emerec.mobile.navigation;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import rx.functions.Func1;

public final class ResourceKt {
    public static final <T> rx.Observable<Resource<T>> asResource(rx.Observable<T> source, final T data) {
        Intrinsics.checkParameterIsNotNull(source, "$this$asResource");
        // startWith makes Loading(data) the first emission, and onErrorReturn ends the stream with
        // Error(data, throwable). A failing source therefore yields, for example, Loading(d),
        // Success(x), then Error(d, e).
        rx.Observable observable = source.map((ToSuccessFunc.TO_SUCCESS)).onErrorReturn(new Func1<Throwable, Resource.Error<T>>() {
            public final Resource.Error<T> call(Throwable it) {
                Intrinsics.checkExpressionValueIsNotNull(it, "it");
                return new Resource.Error<>((data), it);
            }
        }).startWith(new Resource.Loading<>(data));
        Intrinsics.checkExpressionValueIsNotNull(observable, "map { result -> Resource….Loading(data = default))");
        return observable;
    }

    public static final <T> rx.Observable<Resource<T>> keepData(rx.Observable<Resource<T>> source) {
        Intrinsics.checkParameterIsNotNull(source, "$this$keepData");
        // Without a seed, scan emits the first item unchanged and then passes each previous output
        // and the new item to KeepDataFunc.
        rx.Observable<Resource<T>> observable = source.scan(KeepDataFunc.KEEP_DATA);
        Intrinsics.checkExpressionValueIsNotNull(observable, "scan { t1: Resource<T>, …        }\n        }\n    }");
        return observable;
    }

    public static final <T, R> rx.Observable<Resource<R>> mapResource(rx.Observable<Resource<T>> source, final Function1<? super T, ? extends R> block) {
        Intrinsics.checkParameterIsNotNull(source, "$this$mapResource");
        Intrinsics.checkParameterIsNotNull(block, "block");
        rx.Observable observable = source.map((Func1) (new Func1<Resource<T>, Resource<R>>() {
            public final Resource<R> call(Resource<T> resource) {
                Resource result;
                try {
                    if (resource instanceof Resource.Empty) {
                        result = new Resource.Empty();
                    } else if (resource instanceof Resource.Success) {
                        // A null result from block becomes Empty rather than Success(null).
                        Object mapped = block.invoke(((Resource.Success<T>) resource).getValue());
                        if (mapped != null) {
                            result = new Resource.Success<>(mapped);
                        } else {
                            result = new Resource.Empty();
                        }
                    } else if (resource instanceof Resource.Error) {
                        T value = resource.getValue();
                        // block runs only on a non-null value; a null value stays null, so the
                        // Error keeps no data.
                        R mappedValue = value != null ? block.invoke(value) : null;
                        Throwable error = ((Resource.Error) resource).getError();
                        result = new Resource.Error<>(mappedValue, error);
                    } else {
                        if (!(resource instanceof Resource.Loading)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        T value = resource.getValue();
                        R mappedValue = value != null ? block.invoke(value) : null;
                        result = new Resource.Loading<>(mappedValue);
                    }
                } catch (Exception ex) {
                    // Any exception thrown by block is caught and emitted as an Error with no
                    // value, so the stream itself does not fail.
                    result = new Resource.Error<R>(null, ex);
                }
                return result;
            }
        }));
        Intrinsics.checkExpressionValueIsNotNull(observable, "map { resource ->\n      …null, ex)\n        }\n    }");
        return observable;
    }
}
