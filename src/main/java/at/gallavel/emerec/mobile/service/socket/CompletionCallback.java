/*
 * Callback interface with one no-argument method, invoked when something completes.
 */
package at.gallavel.emerec.mobile.service.socket;

public interface CompletionCallback {

    void onComplete();
}
