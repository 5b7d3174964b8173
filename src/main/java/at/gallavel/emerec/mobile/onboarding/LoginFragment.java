/*
 * Shows the login screen of the onboarding flow and passes each user action to the hosting
 * OnboardingActivity: e-mail sign-in, sign-up, Google or Facebook login and password reset. The
 * inflated view is built once and kept in rootView, so listeners and LiveData observers are wired
 * only on the first onCreateView. Observers of the activity's login view model put login errors
 * onto the input layouts, the first name into the headline and the e-mail into the e-mail field.
 * Two text watchers check the inputs and call updateSignInButton, which reads widgets through
 * findCachedView. That cache is emptied in onDestroyView.
 */
package at.gallavel.emerec.mobile.onboarding;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.model.LoginError;
import at.gallavel.emerec.mobile.navigation.AppUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

public final class LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Maps a view id to the widget found under getView(). findCachedView fills it lazily and
     * clearViewCache empties it when the view is destroyed.
     */
    private HashMap viewCache;

    /**
     * Kept when the view is destroyed, so a later onCreateView returns the same widgets, with
     * their text and listeners, instead of inflating and registering everything again.
     */
    private View rootView;
    /**
     * Last first name received from the view model. It starts empty so that setHeadline can run in
     * onViewCreated before any name has arrived.
     */
    private String headlineName;
    /**
     * Set in onAttach. Clicks, the action bar and the view model are all reached through it.
     */
    private OnboardingActivity activity;

    public LoginFragment() {
        this.headlineName = "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be an OnboardingActivity; any other host throws
        // ClassCastException here.
        this.activity = (OnboardingActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view;
        View view2 = this.rootView;
        // Only the first call inflates and wires the view. Later calls skip to the final return
        // with the kept view, so listeners and observers are never added twice.
        if (view2 == null) {
            view2 = layoutInflater.inflate(R.layout.fragment_login, viewGroup, false);
            this.rootView = view2;
            view = view2;
            Button button = (Button) (view.findViewById(ViewIds.signInButton));
            // Final reference that the anonymous watchers, observers and dialog listener below
            // capture.
            final View view3 = view2;

            button.setOnClickListener(this);
            ((TextView) view3.findViewById(ViewIds.signUpNowButton)).setOnClickListener(this);
            ((Button) view3.findViewById(ViewIds.fbLoginButton)).setOnClickListener(this);
            ((Button) view3.findViewById(ViewIds.googleLoginButton)).setOnClickListener(this);
            ((TextView) view3.findViewById(ViewIds.resetPasswordButton)).setOnClickListener(this);

            // Binds the sign-in button to the progress-button helper with this fragment as owner,
            // then attaches the animator for its text changes.
            com.github.razir.progressbutton.ProgressButtonHolderKt.bindProgressButton(this, (Button) view3.findViewById(ViewIds.signInButton));
            Button button2 = (Button) view3.findViewById(ViewIds.signInButton);
            com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(button2);
            TextInputEditText editText = (TextInputEditText) view3.findViewById(ViewIds.loginEmailTextInput);

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    // Re-evaluated on every e-mail edit, so the button tracks both fields together
                    // with the password watcher.
                    updateSignInButton();
                    if (editable != null) {
                        // Non-empty text that fails isValidEmail shows the e-mail error; empty or
                        // valid text clears it. For example, typing "a@" sets the error and
                        // deleting back to "" removes it.
                        if (editable.length() > 0 && !AppUtils.INSTANCE.isValidEmail(editable.toString())) {
                            TextInputLayout layout = (TextInputLayout) view3.findViewById(ViewIds.loginEmailTextInputLayout);
                            // An error already on the layout, such as the one from the login-error
                            // observer, is kept rather than replaced on each keystroke.
                            if (layout.getError() == null) {
                                layout.setErrorEnabled(true);
                                layout.setError(getString(R.string.error_email_not_valid));
                            }
                        } else {
                            TextInputLayout layout = (TextInputLayout) view3.findViewById(ViewIds.loginEmailTextInputLayout);
                            layout.setErrorEnabled(false);
                            layout.setError(null);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
            TextView textView = (TextInputEditText) view3.findViewById(ViewIds.loginPasswordTextInput);

            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    updateSignInButton();
                    // Any password edit clears only the password layout's error; the e-mail layout
                    // keeps whatever error it has.
                    TextInputLayout layout = (TextInputLayout) view3.findViewById(ViewIds.loginPasswordTextInputLayout);
                    layout.setErrorEnabled(false);
                    layout.setError(null);
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
            // The login screen shows neither the home icon nor the up arrow. Each call is skipped
            // when the activity has no support action bar.
            ActionBar supportActionBar = this.activity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setDisplayShowHomeEnabled(false);
            }
            ActionBar supportActionBar2 = this.activity.getSupportActionBar();
            if (supportActionBar2 != null) {
                supportActionBar2.setDisplayHomeAsUpEnabled(false);
            }

            // Turns each login error into field errors. Result -2 marks only the e-mail field and
            // offers to resend the verification mail; any other result marks both fields with the
            // generic login error text.
            Observer<LoginError> observer = new Observer<LoginError>() {
                @Override
                public final void onChanged(LoginError loginError) {
                    // -2: the e-mail address has not been verified yet
                    if (loginError.getResult() != -2) {
                        if (view3 != null) {
                            TextInputLayout layout = (TextInputLayout) view3.findViewById(ViewIds.loginPasswordTextInputLayout);
                            if (layout != null) {
                                layout.setError(getString(R.string.fragment_login_default_error));
                            }
                        }
                        if (view3 != null) {
                            TextInputLayout layout = (TextInputLayout) view3.findViewById(ViewIds.loginEmailTextInputLayout);
                            if (layout != null) {
                                layout.setError(getString(R.string.fragment_login_default_error));
                            }
                        }
                    } else {
                        if (view3 != null) {
                            TextInputLayout layout = (TextInputLayout) view3.findViewById(ViewIds.loginEmailTextInputLayout);
                            if (layout != null) {
                                layout.setError(getString(R.string.fragment_login_email_not_verified));
                            }
                        }
                        // The dialog is built on the activity. Confirming sends a new verification
                        // mail, and cancelling only closes the dialog.
                        new AlertDialog.Builder(LoginFragment.this.activity).setTitle(R.string.email_verification_dialog_title)
                                .setMessage(R.string.email_verification_dialog_text)
                                .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                OnboardingActivity onboardingActivity = LoginFragment.this.activity;
                                TextInputEditText emailInput;
                                Editable emailText;
                                // The e-mail text is read when the button is pressed, so edits
                                // made after the error are used.
                                if (view3 != null
                                        && (emailInput = (TextInputEditText) view3.findViewById(ViewIds.loginEmailTextInput)) != null) {
                                    emailText = emailInput.getText();
                                } else {
                                    emailText = null;
                                }
                                onboardingActivity.resendVerificationEmail(String.valueOf(emailText));
                            }
                        }).setNegativeButton(R.string.cancel_label, null).show();
                    }
                }
            };
            // The name is stored before it is shown, so onViewCreated can show it again when the
            // kept view is attached once more.
            Observer<String> observer2 = new Observer<String>() {
                @Override
                public final void onChanged(String name) {
                    LoginFragment.this.headlineName = name;
                    setHeadline(name);
                }
            };
            Observer<String> observer3 = new EmailFieldObserver<>(view3);
            LiveData liveData = this.activity.getLoginViewModel().getLoginError();
            // Observers are bound to the fragment's lifecycle. They stay registered while the
            // fragment lives, across recreations of the retained view, and are removed when it
            // is destroyed.
            liveData.observe(this, observer);
            LiveData liveData2 = this.activity.getLoginViewModel().getFirstname();
            liveData2.observe(this, observer2);
            LiveData liveData3 = this.activity.getLoginViewModel().getEmail();
            liveData3.observe(this, observer3);

            return view2;
        }
        return view2;
    }

    /**
     * Turns the up arrow off again on every resume, because onCreateView does this only on the
     * call that inflates.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBar supportActionBar = this.activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Reapplies the stored name. Before any name has arrived, headlineName is empty and the
        // headline is formatted without one.
        setHeadline(this.headlineName);
    }

    @Override
    public void onClick(View view) {
        Integer id;
        if (view != null) {
            id = view.getId();
        } else {
            id = null;
        }
        // Each branch matches the clicked view's id. A null view gives a null id, which matches no
        // branch.
        if (!(id == null || id.intValue() != R.id.signInButton)) {
            OnboardingActivity activity = this.activity;
            TextInputEditText viewById = (TextInputEditText) findCachedView(ViewIds.loginEmailTextInput);
            String emailText = String.valueOf((viewById.getText()));
            viewById = (TextInputEditText) findCachedView(ViewIds.loginPasswordTextInput);
            // Sends the current e-mail and password to the activity, then clears both layouts'
            // errors so those left from an earlier attempt disappear, and hides the keyboard.
            activity.signInWithEmail(emailText, String.valueOf(viewById.getText()));
            View root = this.getView();
            TextInputLayout viewById2 = root != null ? (TextInputLayout) root.findViewById(ViewIds.loginPasswordTextInputLayout) : null;
            if (viewById2 != null) { viewById2.setError(null); }
            root = this.getView();
            viewById2 = root != null ? (TextInputLayout) root.findViewById(ViewIds.loginEmailTextInputLayout) : null;
            if (viewById2 != null) { viewById2.setError(null); }

            AppUtils appUtils = AppUtils.INSTANCE;
            appUtils.hideKeyboard(this.activity);
        } else if (!(id == null || id.intValue() != R.id.signUpNowButton)) {
            OnboardingActivity activity2 = this.activity;
            // Asks the activity to show a fresh sign-up fragment.
            activity2.showFragment(SignUpFragment.factory.newInstance());
        } else if (!(id == null || id.intValue() != R.id.googleLoginButton)) {
            OnboardingActivity activity4 = this.activity;
            activity4.startGoogleSignIn();
        } else if (!(id == null || id.intValue() != R.id.fbLoginButton)) {
            OnboardingActivity activity3 = this.activity;
            activity3.startFacebookLogin();
        } else if (!(id == null || id.intValue() != R.id.resetPasswordButton)) {
            OnboardingActivity activity5 = this.activity;
            View root = this.getView();
            TextInputEditText emailInput;
            Editable emailText;
            // Whatever the e-mail field holds at click time is handed to the reset-password
            // screen.
            if (root != null
                    && (emailInput = (TextInputEditText) root.findViewById(ViewIds.loginEmailTextInput)) != null) {
                emailText = emailInput.getText();
            } else {
                emailText = null;
            }
            Fragment newInstance = ResetPasswordFragment.Companion.newInstance(String.valueOf(emailText));
            activity5.showFragment(newInstance);
        }
    }

    private final void setHeadline(String name) {
        // getString needs an attached fragment, so the method does nothing while the fragment is
        // not added.
        if (isAdded()) {
            String format;
            // An empty name is passed unchanged. A non-empty name gets a leading space, so "X" is
            // formatted as " X", and an empty name adds no extra space to the template.
            if (name.length() == 0) {
                format = this.getString(R.string.fragment_login_headline, name);
            } else {
                format = this.getString(R.string.fragment_login_headline, new Object[]{' ' + name});
            }
            SpannableString spannableString = new SpannableString(format);
            int length = spannableString.length();
            int i = 0;
            // enlarge the text up to the first comma
            while (i < length) {
                if (spannableString.charAt(i) != ',') {
                    i++;
                } else {
                    break;
                }
            }
            if (i >= length) {
                i = -1;
            }
            // The loop leaves i at the index of the first comma, so the span covers the text
            // before it. For "Hi X, welcome" the comma is at index 4, and characters 0 to 3 are
            // drawn 1.5 times larger.
            spannableString.setSpan(new RelativeSizeSpan(1.5f), 0, i, 0);
            View view = this.getView();
            if (view != null) {
                TextView textView = (TextView) (view.findViewById(ViewIds.loginHeadline));
                if (textView != null) {
                    textView.setText(spannableString);
                }
            }
        }
    }

    private void updateSignInButton() {
        // Enabled only when the password is non-empty and the e-mail is non-empty and passes
        // isValidEmail; every other case disables it. While getView() is null, the button lookup
        // returns null and nothing changes.
        TextView button = (Button) this.findCachedView(ViewIds.signInButton);
        if (button != null) {
            TextInputEditText editText = (TextInputEditText) findCachedView(ViewIds.loginPasswordTextInput);
            CharSequence password = editText.getText();
            boolean enabled = false;
            if (password != null && password.length() > 0) {
                editText = (TextInputEditText) findCachedView(ViewIds.loginEmailTextInput);
                CharSequence emailText = editText.getText();
                if (emailText != null && emailText.length() > 0) {
                    Editable text = editText.getText();
                    if (AppUtils.INSTANCE.isValidEmail(text != null ? text.toString() : null)) {
                        enabled = true;
                    }
                }
            }
            button.setEnabled(enabled);
        }
    }

    public static final Companion Companion = new Companion();

    /**
     * Looks the id up in the map and, on a miss, searches under getView() and stores the result.
     * With no view it returns null without storing anything, so a later call tries again.
     */
    public View findCachedView(int id) {
        HashMap hashMap = this.viewCache;
        if (hashMap == null) {
            this.viewCache = new HashMap();
            hashMap = this.viewCache;
        }
        View view = (View) hashMap.get(id);
        if (view == null) {
            view = this.getView();
            if (view == null) {
                return null;
            }
            view = view.findViewById(id);
            hashMap.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached widgets belong to the view being torn down, so they are dropped here. The map
        // refills on demand when onCreateView hands back the kept rootView.
        clearViewCache();
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Factory holder whose newInstance returns a new fragment with an empty headline name.
     */
    public static final class Companion {
        private Companion() {}

        public final LoginFragment newInstance() {
            return new LoginFragment();
        }
    }
}
