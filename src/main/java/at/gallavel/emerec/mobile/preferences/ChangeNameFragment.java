/*
 * Fragment shown inside SettingsActivity that edits the user's first and last name, prefilled from
 * its arguments, and sends the pair to the account service. Tapping save copies both text fields
 * into fields, and saveName then shows a spinner on the button and calls the API on an IO thread,
 * handling the result on the main thread. On success the three local name preferences are stored,
 * a confirmation snackbar is shown and the screen goes back. On failure the button is restored and
 * an error snackbar is shown. Views are found through a per-fragment cache that is emptied when
 * the view is destroyed.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;
import at.gallavel.emerec.mobile.model.UserData;
import at.gallavel.emerec.mobile.rest.EmerecApi;
import at.gallavel.emerec.mobile.rest.RetrofitFactory;
import at.gallavel.emerec.mobile.navigation.AppPreferences;
import at.gallavel.emerec.mobile.navigation.AppConfig;

import com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt;
import com.github.razir.progressbutton.DrawableButtonExtensionsKt;
import com.github.razir.progressbutton.ProgressButtonHolderKt;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class ChangeNameFragment extends Fragment {
    /**
     * Build instances through newInstance so that the two names land in the argument bundle that
     * onCreateView reads.
     */
    public static final ChangeNameFragmentFactory factory = new ChangeNameFragmentFactory();
    /**
     * Set in onAttach by casting the context, so this fragment can only attach to a
     * SettingsActivity; any other host throws ClassCastException there.
     */
    private SettingsActivity activity;
    /**
     * Filled from the inputs at click time. The success callback stores these copies, not whatever
     * the fields hold when the response arrives.
     */
    private String firstName = "";
    private String lastName = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SettingsActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_name, group, false);
        ActionBar supportActionBar = activity.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.fragment_change_name_title);
        }
        // Registers the save button with the progress button library for this fragment.
        ProgressButtonHolderKt.bindProgressButton(ChangeNameFragment.this, (Button) view.findViewById(ViewIds.saveButton));
        Button saveButton = (Button) view.findViewById(ViewIds.saveButton);
        // Progress button library setup with its default parameters.
        ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(saveButton);
        ((TextInputEditText) view.findViewById(ViewIds.firstNameTextInput)).setText(getArguments() != null ? getArguments().getString("EXTRA_FIRST_NAME", "") : null);
        ((TextInputEditText) view.findViewById(ViewIds.lastNameTextInput)).setText(getArguments() != null ? getArguments().getString("EXTRA_LAST_NAME", "") : null);
        ((Button) view.findViewById(ViewIds.saveButton)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                // The cached lookup works here because getView returns the layout once
                // onCreateView has returned it.
                firstName = String.valueOf(((TextInputEditText)findCachedViewById(ViewIds.firstNameTextInput)).getText());
                lastName = String.valueOf(((TextInputEditText)findCachedViewById(ViewIds.lastNameTextInput)).getText());
                saveName();
            }
        });
        return view;
    }

    /**
     * Builds a fresh API client from the account URL on each save, so a changed URL is picked up
     * on the next tap.
     */
    private final void saveName() {
        Button saveButton = (Button) findCachedViewById(ViewIds.saveButton);
        // The spinner's look comes from ProgressButtonStyle, which sets its colour to white.
        DrawableButtonExtensionsKt.showProgress(saveButton, ProgressButtonStyle.INSTANCE);
        EmerecApi api = RetrofitFactory.instance.createRetrofit(activity, AppConfig.getAccountUrl(activity)).create(EmerecApi.class);
        // The request runs on the IO scheduler, and callbacks are moved to the main thread because
        // they touch views and show snackbars.
        api.updateAccountData(new UserData(firstName, lastName)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<Object>() {
            public void onError(Throwable error) {
                // The response can arrive after the fragment has left its activity; getString and
                // view lookups need an attached fragment, so the result is dropped then.
                if (!isAdded()) {
                    return;
                }
                Button saveButton = (Button) findCachedViewById(ViewIds.saveButton);
                if (saveButton != null) {
                    // Replaces the spinner with the save label again so the user can retry.
                    DrawableButtonExtensionsKt.hideProgress(saveButton, R.string.fragment_change_name_save);
                }
                SettingsActivity activity = ChangeNameFragment.this.activity;
                String text = ChangeNameFragment.this.getString(R.string.default_request_error_text);
                activity.showSnackbar(text, true);
            }

            public void onSuccess(Object response) {
                if (isAdded()) {
                    Button saveButton = (Button) findCachedViewById(ViewIds.saveButton);
                    DrawableButtonExtensionsKt.hideProgress(saveButton, R.string.fragment_change_name_save);
                    // The names are joined with one space, so "Anna" and "Berg" give "Anna Berg",
                    // and an empty last name leaves "Anna " with a trailing space.
                    AppPreferences.setDisplayName(activity, firstName + " " + lastName);
                    AppPreferences.setForename(activity, firstName);
                    AppPreferences.setLastName(activity, lastName);
                    SettingsActivity activity = ChangeNameFragment.this.activity;
                    String text = ChangeNameFragment.this.getString(R.string.fragment_change_name_snackbar_text);
                    activity.showSnackbar(text, false);
                    // Leaves the screen through the activity's back handling, which pops the back
                    // stack and plays the slide-out animation.
                    ChangeNameFragment.this.activity.onBackPressed();
                }
            }
        });
    }

    /**
     * The private constructor makes the static factory field the only instance.
     */
    public static final class ChangeNameFragmentFactory {
        private ChangeNameFragmentFactory() {

        }

        public final ChangeNameFragment newInstance(String firstName, String lastName) {
            ChangeNameFragment changeNameFragment = new ChangeNameFragment();
            Bundle args = new Bundle();
            args.putString("EXTRA_FIRST_NAME", firstName);
            args.putString("EXTRA_LAST_NAME", lastName);
            changeNameFragment.setArguments(args);
            return changeNameFragment;
        }
    }

    /**
     * Maps view ids to views of the current layout. It is created lazily on first lookup.
     */
    private HashMap viewCache;

    public void clearViewCache() {
        if (viewCache!=null) {
            viewCache.clear();
        }

    }

    /**
     * Returns the cached view, or else finds it in the current root view and caches it. It returns
     * null without caching while the fragment has no view.
     */
    public View findCachedViewById(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View)viewCache.get(i);
        if (view==null) {
            View localView = getView();
            if (localView!=null) {
                view = localView.findViewById(i);
                viewCache.put(i,view);
            } else {
                return null;
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptied so that a recreated layout is not served views from the destroyed one.
        clearViewCache();
    }
}
