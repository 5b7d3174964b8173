/*
 * Shared mapper used by asResource that wraps each emitted result, null included, in a
 * Resource.Success.
 */
package at.gallavel.emerec.mobile.navigation;

import rx.functions.Func1;

final class ToSuccessFunc<T, R> implements Func1<T, Resource<T>> {
    public static final ToSuccessFunc TO_SUCCESS = new ToSuccessFunc();

    public final Resource<T> call(T result) {
        return (Resource<T>)(new Resource.Success(result));
    }
}
