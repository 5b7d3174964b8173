/*
 * An RxJava error action that forwards any throwable it receives to Crashlytics as a non-fatal
 * exception; fetchTitles uses it as its error handler.
 */
package at.gallavel.emerec.dispatcher;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import rx.functions.Action1;

final class ErrorRecorder<T> implements Action1<Throwable> {
    public static final ErrorRecorder INSTANCE = new ErrorRecorder();

    public final void call(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
