/*
 * Copies each emitted string into the login e-mail input found under the given view, so the e-mail
 * LiveData keeps that field filled with its latest value.
 */
package at.gallavel.emerec.mobile.onboarding;

import android.view.View;

import androidx.lifecycle.Observer;

import at.gallavel.emerec.mobile.ViewIds;

import com.google.android.material.textfield.TextInputEditText;

final class EmailFieldObserver <T>  implements Observer<String> {
    final View view;

    EmailFieldObserver(View view) {
        this.view = view;
    }

    @Override
    public final void onChanged(String str) {
        ((TextInputEditText) this.view.findViewById(ViewIds.loginEmailTextInput)).setText(str);
    }
}
