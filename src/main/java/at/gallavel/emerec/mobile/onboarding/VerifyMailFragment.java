/*
 * Shows the waiting screen after sign-up until the e-mail address is verified. The factory stores
 * the e-mail and password in the fragment arguments. While the fragment is resumed, a runnable on
 * a main-looper Handler calls the activity's signInWithEmail at once and then every 10 seconds,
 * and onPause cancels it. The resend button asks the activity to send the verification mail again
 * to the stored address. The activity field is set in onAttach, which must run before any of this.
 */
package at.gallavel.emerec.mobile.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import at.gallavel.emerec.mobile.R;
import at.gallavel.emerec.mobile.ViewIds;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class VerifyMailFragment extends Fragment implements View.OnClickListener
{
    public static final VerifyMailFragmentFactory factory = new VerifyMailFragmentFactory();
    public static final class VerifyMailFragmentFactory
    {
        private VerifyMailFragmentFactory()
        {

        }

        /**
         * Keeping both values in the arguments Bundle lets them survive fragment recreation. The
         * keys EXTRA_EMAIL and EXTRA_PW are read back in onClick and in the polling runnable.
         */
        public final VerifyMailFragment newInstance(String email, String pw)
        {
            Intrinsics.checkParameterIsNotNull(email, "email");
            Intrinsics.checkParameterIsNotNull(pw, "pw");

            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_EMAIL", email);
            bundle.putString("EXTRA_PW", pw);

            VerifyMailFragment fragment = new VerifyMailFragment();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    private OnboardingActivity activity;

    /**
     * Runs the polling runnable on the UI thread. All pending callbacks belong to this handler, so
     * onPause can cancel them in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static final OnboardingActivity activityOrThrow(VerifyMailFragment fragment)
    {
        OnboardingActivity activity = fragment.activity;
        if (activity == null)
        {
            Intrinsics.throwUninitializedPropertyAccessException("mActivity");
            throw null;
        }
        return activity;
    }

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
        Integer id = view != null ? view.getId() : null;
        if (id != null && id == R.id.sendVerificationButton)
        {
            Bundle arguments = this.getArguments();
            // With no arguments, or no EXTRA_EMAIL entry, String.valueOf sends the text "null".
            activity.resendVerificationEmail(String.valueOf(arguments != null ? arguments.getString("EXTRA_EMAIL") : null));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        final View view = inflater.inflate(R.layout.fragment_verify_mail, container, false);
        Button button = (Button)view.findViewById(ViewIds.sendVerificationButton);
        button.setOnClickListener(this);

        Button progressButton = (Button)view.findViewById(ViewIds.sendVerificationButton);
        com.github.razir.progressbutton.ProgressButtonHolderKt.bindProgressButton(this, progressButton);
        Button animatedButton = (Button)view.findViewById(ViewIds.sendVerificationButton);
        com.github.razir.progressbutton.ButtonTextAnimatorExtensionsKt.attachTextChangeAnimator(animatedButton);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Repeats the sign-in attempt every 10 seconds while the fragment is resumed
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The first attempt runs right away. The runnable then re-posts itself, so
                // attempts continue every 10,000 ms until onPause.
                OnboardingActivity onboardingActivity = VerifyMailFragment.activityOrThrow(VerifyMailFragment.this);
                // requireArguments throws if no arguments were set; a missing key yields an empty
                // string.
                String email = VerifyMailFragment.this.requireArguments().getString("EXTRA_EMAIL", "");
                String pw = VerifyMailFragment.this.requireArguments().getString("EXTRA_PW", "");
                onboardingActivity.signInWithEmail(email, pw, false);
                VerifyMailFragment.this.handler.postDelayed(this, 10000L);
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A null token removes every pending callback and message on this handler, which ends the
        // polling loop. Without it, sign-in attempts would continue in the background, and the
        // next onResume would start a second loop.
        handler.removeCallbacksAndMessages((Object)null);
    }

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
        clearFindViewByIdCache();
    }
}
