/*
 * Drives the e-mail sign-up screen of onboarding. onCreateView inflates the form and routes the
 * Facebook and Google buttons to the host activity, and every text edit or terms toggle re-runs
 * validateForm to enable or disable the sign-up button. On submit, submitSignUp builds an
 * AccountDataEmail from the four fields, stores it on the activity and sends it with updateEmail
 * on an IO thread. The result is handled on the main thread: a 409 marks the e-mail as taken,
 * other errors go to the activity's error display, and success opens VerifyMailFragment with the
 * typed e-mail and password. onAttach must run first, because the activity field is used unchecked
 * almost everywhere.
 */
package at.gallavel.emerec.mobile.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.model.AccountDataEmail;
import at.gallavel.emerec.mobile.navigation.AppUtils;
import at.gallavel.emerec.mobile.navigation.AppConfig;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.adapter.rxjava.HttpException;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class SignUpFragment extends Fragment implements View.OnClickListener
{
    /**
     * Shared factory; newInstance creates a fragment with no arguments, since this screen reads
     * its initial values from the activity's login view model instead.
     */
    public static final SignUpFragmentFactory factory = new SignUpFragmentFactory();
    public static final class SignUpFragmentFactory
    {
        private SignUpFragmentFactory()
        {

        }

        public final SignUpFragment newInstance()
        {
            return new SignUpFragment();
        }
    }



    /**
     * Set in onAttach by casting the context, so a host that is not an OnboardingActivity fails
     * there with a ClassCastException. Until then, direct uses throw a NullPointerException, while
     * activityOrThrow throws a named exception instead.
     */
    private OnboardingActivity activity;
    @Override
    public void onAttach(Context context)
    {
        Intrinsics.checkParameterIsNotNull(context, "context");
        super.onAttach(context);

        activity = (OnboardingActivity) context;
    }

    @Override
    public void onClick(View view)
    {
        // Boxing the id lets a null view become a null id. The nested checks then dispatch to
        // Facebook, Google or e-mail sign-up, and any other id is ignored.
        Integer id = view != null ? view.getId() : null;
        if (id == null || id != R.id.fbSignUpButton)
        {
            if (id == null || id != R.id.googleSignUpButton)
            {
                if (id != null && id == R.id.signUpButton)
                {
                    this.submitSignUp();

                    // Hidden after the request is started, so the keyboard goes away while the
                    // progress spinner runs.
                    AppUtils.INSTANCE.hideKeyboard(activity);
                }
            }
            else
            {
                activity.startGoogleSignIn();
            }
        }
        else
        {

            activity.startFacebookLogin();
        }
    }

    /**
     * Used by the async callbacks to reach the activity. An unset field throws
     * UninitializedPropertyAccessException naming "mActivity"; the following throw null only tells
     * Java that this branch never falls through.
     */
    public static final OnboardingActivity activityOrThrow(SignUpFragment fragment)
    {
        OnboardingActivity activity = fragment.activity;
        if (activity == null)
        {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        return activity;
    }

    /**
     * Order matters: the spinner and overlay go up before the request, and each callback branch
     * takes down what the user still sees.
     */
    private final void submitSignUp()
    {
        Button signUpButton = (Button)this.findCachedViewById(ViewIds.signUpButton);
        // Swaps the button content for a spinner that ProgressResetAction colors white;
        // hideProgress in the callbacks restores the label.
        com.github.razir.progressbutton.DrawableButtonExtensionsKt.showProgress(signUpButton, ProgressResetAction.instance);
        // The overlay is hidden again in both onError and onSuccess, except for the early return
        // in onError.
        activity.showLoadingOverlay(false);
        // A new Retrofit client is built for each submission, pointed at the account URL from
        // AppConfig for this activity.
        EmerecApi emerecApi = RetrofitFactory.instance.createRetrofit(activity, AppConfig.getAccountUrl(activity)).create(EmerecApi.class);
        // Arguments are first name, last name, e-mail and password, in that order. String.valueOf
        // turns a null Editable into the text "null".
        AccountDataEmail account = new AccountDataEmail(String.valueOf(((TextInputEditText)this.findCachedViewById(ViewIds.signUpFirstNameTextInput)).getText()), String.valueOf(((TextInputEditText)this.findCachedViewById(ViewIds.signUpLastNameTextInput)).getText()), String.valueOf(((TextInputEditText)this.findCachedViewById(ViewIds.signUpEmailTextInput)).getText()), String.valueOf(((TextInputEditText)this.findCachedViewById(ViewIds.signUpPasswordTextInput)).getText()));
        // The request below sends whatever activity.getAccount() returns, so the account is stored
        // on the activity before it is sent.
        activity.setAccount(account);
        // subscribeOn(io) keeps the network call off the UI thread, and observeOn(mainThread) lets
        // both callbacks touch views directly.
        emerecApi.updateEmail(activity.getAccount()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<Object>()
        {
            private final void showEmailExistsError()
            {
                // Uses the cached lookup, which returns null once the view is gone; onError calls
                // this only after its isAdded check.
                TextInputLayout emailLayout = (TextInputLayout)SignUpFragment.this.findCachedViewById(ViewIds.signUpEmailTextInputLayout);
                Intrinsics.checkExpressionValueIsNotNull(emailLayout, "signUpEmailTextInputLayout");
                emailLayout.setError(SignUpFragment.this.getString(R.string.fragment_sign_up_email_already_in_use));
            }

            @Override
            public void onError(Throwable error)
            {
                Intrinsics.checkParameterIsNotNull(error, "error");
                // If the fragment has been removed, it returns without hiding the overlay or the
                // button spinner.
                if (!SignUpFragment.this.isAdded())
                {
                    return;
                }
                else
                {
                    SignUpFragment.activityOrThrow(SignUpFragment.this).hideLoadingOverlay();
                    Button button = (Button)SignUpFragment.this.findCachedViewById(ViewIds.signUpButton);
                    com.github.razir.progressbutton.DrawableButtonExtensionsKt.hideProgress(button, R.string.fragment_sign_up_button_text);
                    // 409 means the e-mail address is already registered
                    if (!(error instanceof HttpException) || ((HttpException) error).response().code() != 409)
                    {
                        // Non-HTTP failures such as network errors, and every status other than
                        // 409, fall back to the activity's generic error with a null argument.
                        SignUpFragment.activityOrThrow(SignUpFragment.this).showError(null);
                    }
                    else
                    {
                        this.showEmailExistsError();
                    }
                }
            }

            @Override
            public void onSuccess(Object object)
            {
                // When the fragment is detached or its view is gone, only the activity overlay is
                // hidden and navigation is skipped. The activity is still reachable because the
                // field outlives the view.
                if (!SignUpFragment.this.isAdded() || SignUpFragment.this.getView() == null)
                {
                    SignUpFragment.activityOrThrow(SignUpFragment.this).hideLoadingOverlay();
                    return;
                }
                Button button = (Button)SignUpFragment.this.findCachedViewById(ViewIds.signUpButton);
                com.github.razir.progressbutton.DrawableButtonExtensionsKt.hideProgress(button, R.string.fragment_sign_up_button_text);
                SignUpFragment.activityOrThrow(SignUpFragment.this).hideLoadingOverlay();
                // The e-mail and password are read again from the fields rather than from the
                // stored account, and are passed on so VerifyMailFragment can retry sign-in with
                // them.
                OnboardingActivity onboardingActivity = SignUpFragment.activityOrThrow(SignUpFragment.this);
                VerifyMailFragment.VerifyMailFragmentFactory verifyMailFactory = VerifyMailFragment.factory;
                TextInputEditText input = (TextInputEditText)SignUpFragment.this.findCachedViewById(ViewIds.signUpEmailTextInput);
                Intrinsics.checkExpressionValueIsNotNull(input, "signUpEmailTextInput");
                String email = String.valueOf(input.getText());
                input = (TextInputEditText)SignUpFragment.this.findCachedViewById(ViewIds.signUpPasswordTextInput);
                Intrinsics.checkExpressionValueIsNotNull(input, "signUpPasswordTextInput");
                onboardingActivity.showFragment(verifyMailFactory.newInstance(email, String.valueOf(input.getText())));
            }
        });
    }

    /**
     * Views are found through the inflated view, not findCachedViewById, because getView() stays
     * null until this method returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        final View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        Button fbSignUpButton = (Button)view.findViewById(ViewIds.fbSignUpButton);
        fbSignUpButton.setOnClickListener(this);
        Button button = (Button)view.findViewById(ViewIds.googleSignUpButton);
        button.setOnClickListener(this);
        Button signUpButton = (Button)view.findViewById(ViewIds.signUpButton);
        signUpButton.setOnClickListener(this);
        TextView termsOfServiceTextView = (TextView)view.findViewById(ViewIds.termsOfServiceTextView);
        // Without LinkMovementMethod, links inside the terms text would render but not respond to
        // taps.
        termsOfServiceTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Both action bar calls go through the activity set in onAttach; a missing support action
        // bar is simply skipped.
        AppCompatActivity appCompatActivity = activity;
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
        }

        AppCompatActivity compatActivity = activity;
        ActionBar supportActionBar = compatActivity.getSupportActionBar();
        if (supportActionBar != null)
        {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button progressButton = (Button)view.findViewById(ViewIds.signUpButton);
        // Registers the button with the progress-button library for this fragment's lifecycle. The
        // text animator makes the showProgress and hideProgress swaps animate.
        com.github.razir.progressbutton.ProgressButtonHolderKt.bindProgressButton(this, progressButton);
        Button animatedButton = (Button)view.findViewById(ViewIds.signUpButton);
        com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(animatedButton);
        TextInputEditText signUpEmailTextInput = (TextInputEditText)view.findViewById(ViewIds.signUpEmailTextInput);
        // The e-mail watcher refreshes the button state first and then shows or clears the inline
        // format error.
        signUpEmailTextInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // During the prefill below, getView() is still null, so validateForm finds no
                // button and does nothing. The error display further down still works, because it
                // uses the captured view.
                SignUpFragment.this.validateForm();
                if (s != null)
                {
                    // Empty text is not flagged as an error here; it falls through to the clearing
                    // branch, and only validateForm rejects it.
                    boolean notEmpty = false;
                    if (s.length() > 0)
                    {
                        notEmpty = true;
                    }

                    if (notEmpty)
                    {
                        if (!AppUtils.INSTANCE.isValidEmail(s.toString()))
                        {
                            Intrinsics.checkExpressionValueIsNotNull(view, "view");
                            TextInputLayout signUpEmailTextInputLayout = (TextInputLayout)view.findViewById(ViewIds.signUpEmailTextInputLayout);
                            // The error is set only if none is showing, so it is not re-set on
                            // every keystroke. Example: typing "a", "ab" and "ab@" sets it once.
                            if (signUpEmailTextInputLayout.getError() == null)
                            {
                                Intrinsics.checkExpressionValueIsNotNull(view, "view");
                                TextInputLayout errorLayout = (TextInputLayout)view.findViewById(ViewIds.signUpEmailTextInputLayout);
                                errorLayout.setErrorEnabled(true);
                                Intrinsics.checkExpressionValueIsNotNull(view, "view");
                                errorLayout = (TextInputLayout)view.findViewById(ViewIds.signUpEmailTextInputLayout);
                                String errorText = getString(R.string.error_email_not_valid);
                                errorLayout.setError(errorText);
                            }
                            // Returning early skips the clearing code below, so the error stays
                            // visible.
                            return;
                        }
                    }

                    // Reached for empty or valid e-mail text. Disabling the error state and
                    // nulling the error removes both the message and its space.
                    Intrinsics.checkExpressionValueIsNotNull(view, "view");
                    TextInputLayout layout = (TextInputLayout)view.findViewById(ViewIds.signUpEmailTextInputLayout);
                    layout.setErrorEnabled(false);
                    Intrinsics.checkExpressionValueIsNotNull(view, "view");
                    TextInputLayout signUpEmailTextInputLayout = (TextInputLayout)view.findViewById(ViewIds.signUpEmailTextInputLayout);
                    signUpEmailTextInputLayout.setError((CharSequence)null);
                }
            }
        });
        TextInputEditText signUpPasswordTextInput = (TextInputEditText)view.findViewById(ViewIds.signUpPasswordTextInput);
        signUpPasswordTextInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                SignUpFragment.this.validateForm();
                if (s != null)
                {
                    // Unlike the e-mail watcher, there is no empty-text exception: every text,
                    // including an empty one, goes to isValidPassword.
                    if (!AppUtils.INSTANCE.isValidPassword(s.toString()))
                    {
                        Intrinsics.checkExpressionValueIsNotNull(view, "view");
                        TextInputLayout signUpPasswordTextInputLayout = (TextInputLayout)view.findViewById(ViewIds.signUpPasswordTextInputLayout);
                        if (signUpPasswordTextInputLayout.getError() == null)
                        {
                            Intrinsics.checkExpressionValueIsNotNull(view, "view");
                            TextInputLayout errorLayout = (TextInputLayout)view.findViewById(ViewIds.signUpPasswordTextInputLayout);
                            errorLayout.setErrorEnabled(true);
                            Intrinsics.checkExpressionValueIsNotNull(view, "view");
                            errorLayout = (TextInputLayout)view.findViewById(ViewIds.signUpPasswordTextInputLayout);
                            String errorText = getString(R.string.error_password_restriction);
                            errorLayout.setError(errorText);
                        }
                        return;
                    }
                    Intrinsics.checkExpressionValueIsNotNull(view, "view");
                    TextInputLayout layout = (TextInputLayout)view.findViewById(ViewIds.signUpPasswordTextInputLayout);
                    layout.setErrorEnabled(false);
                    Intrinsics.checkExpressionValueIsNotNull(view, "view");
                    TextInputLayout signUpPasswordTextInputLayout = (TextInputLayout)view.findViewById(ViewIds.signUpPasswordTextInputLayout);
                    signUpPasswordTextInputLayout.setError((CharSequence)null);
                }
            }
        });
        TextInputEditText signUpFirstNameTextInput = (TextInputEditText)view.findViewById(ViewIds.signUpFirstNameTextInput);
        signUpFirstNameTextInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The name fields show no inline error; their only effect is on the button state
                // through validateForm.
                SignUpFragment.this.validateForm();
            }
        });
        TextInputEditText signUpLastNameTextInput = (TextInputEditText)view.findViewById(ViewIds.signUpLastNameTextInput);
        signUpLastNameTextInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                SignUpFragment.this.validateForm();
            }
        });
        Switch termsOfServiceSwitch = (Switch)view.findViewById(ViewIds.termsOfServiceSwitch);
        termsOfServiceSwitch.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Accepting or revoking the terms re-checks the form, because the switch is one of
                // the conditions for enabling sign-up.
                SignUpFragment.this.validateForm();
            }
        }));
        // Prefills e-mail, first name and last name from the activity's login view model, with
        // null values becoming empty strings; the password is never prefilled. These setText calls
        // fire the watchers registered above, but validateForm is a no-op at this point, so the
        // button state is first computed on a later edit or toggle.
        TextInputEditText input = (TextInputEditText)view.findViewById(ViewIds.signUpEmailTextInput);
        String value = activity.getLoginViewModel().getEmail().getValue();
        if (value == null)
        {
            value = "";
        }

        input.setText(value);
        input = (TextInputEditText)view.findViewById(ViewIds.signUpFirstNameTextInput);
        value = activity.getLoginViewModel().getFirstname().getValue();
        if (value == null)
        {
            value = "";
        }

        input.setText(value);
        input = (TextInputEditText)view.findViewById(ViewIds.signUpLastNameTextInput);
        value = activity.getLoginViewModel().getLastname().getValue();
        if (value == null)
        {
            value = "";
        }

        input.setText(value);
        return view;
    }

    // Enables the sign-up button only when every field holds a valid value and the terms are accepted
    private final void validateForm()
    {
        // A null button means the view does not exist yet or has been destroyed, and the whole
        // check is skipped.
        Button signUpButton = (Button)this.findCachedViewById(ViewIds.signUpButton);
        if (signUpButton != null)
        {
            TextInputEditText emailInput = (TextInputEditText)this.findCachedViewById(ViewIds.signUpEmailTextInput);
            Intrinsics.checkExpressionValueIsNotNull(emailInput, "signUpEmailTextInput");
            Editable email = emailInput.getText();
            // Each later check runs only while valid is still true. The order is: e-mail not
            // empty, password valid, first name, last name, terms switch, then e-mail format.
            // Example: with a valid password but an unchecked switch, isValidEmail is never
            // called.
            boolean valid = email != null && email.length() > 0;

            if (valid)
            {
                AppUtils appUtils = AppUtils.INSTANCE;
                TextInputEditText passwordInput = (TextInputEditText)this.findCachedViewById(ViewIds.signUpPasswordTextInput);
                Intrinsics.checkExpressionValueIsNotNull(passwordInput, "signUpPasswordTextInput");
                valid = appUtils.isValidPassword(String.valueOf(passwordInput.getText()));
            }

            if (valid)
            {
                TextInputEditText firstNameInput = (TextInputEditText)this.findCachedViewById(ViewIds.signUpFirstNameTextInput);
                Intrinsics.checkExpressionValueIsNotNull(firstNameInput, "signUpFirstNameTextInput");
                Editable firstName = firstNameInput.getText();
                valid = firstName != null && firstName.length() > 0;
            }

            if (valid)
            {
                TextInputEditText lastNameInput = (TextInputEditText)this.findCachedViewById(ViewIds.signUpLastNameTextInput);
                Intrinsics.checkExpressionValueIsNotNull(lastNameInput, "signUpLastNameTextInput");
                Editable lastName = lastNameInput.getText();
                valid = lastName != null && lastName.length() > 0;
            }

            if (valid)
            {
                Switch termsOfServiceSwitch = (Switch)this.findCachedViewById(ViewIds.termsOfServiceSwitch);
                Intrinsics.checkExpressionValueIsNotNull(termsOfServiceSwitch, "termsOfServiceSwitch");
                valid = termsOfServiceSwitch.isChecked();
            }

            if (valid)
            {
                TextInputEditText emailTextInput = (TextInputEditText)this.findCachedViewById(ViewIds.signUpEmailTextInput);
                Intrinsics.checkExpressionValueIsNotNull(emailTextInput, "signUpEmailTextInput");
                Editable emailText = emailTextInput.getText();
                // The null branch cannot be taken here, because the first check already required
                // non-null, non-empty text.
                valid = AppUtils.INSTANCE.isValidEmail(emailText != null ? emailText.toString() : null);
            }

            signUpButton.setEnabled(valid);
        }
    }

    // Looks up views below the fragment's root view and caches them by id
    public View findCachedViewById(int id)
    {
        // The map is created lazily on the first lookup.
        if (viewCache == null)
        {
            viewCache = new HashMap();
        }

        View view = (View)viewCache.get(id);
        // A cached null counts as a miss, so an id that findViewById could not resolve is looked
        // up again on every call.
        if (view == null)
        {
            View rootView = getView();
            if (rootView == null)
            {
                // Returns null without caching while no root view exists, that is before
                // onCreateView returns or after onDestroyView.
                return null;
            }

            view = rootView.findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Maps view ids to Views of the current view hierarchy only; onDestroyView clears it.
     */
    private HashMap viewCache;

    public void clearFindViewByIdCache()
    {
        if (viewCache != null)
        {
            viewCache.clear();
        }

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing it stops a recreated view, for example after returning from the back stack,
        // from being served views of the destroyed hierarchy.
        clearFindViewByIdCache();
    }
}
