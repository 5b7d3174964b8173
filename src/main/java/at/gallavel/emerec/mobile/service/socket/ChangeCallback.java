/*
 * Callback interface whose single method reports a change, together with a flag named sent.
 */
package at.gallavel.emerec.mobile.service.socket;

public interface ChangeCallback {

    void onChanged(boolean sent);
}
