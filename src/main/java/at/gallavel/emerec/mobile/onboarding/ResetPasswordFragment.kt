/*
 * Shows a screen where the user enters an e-mail address and asks the account service to send a
 * password-reset message. The fragment may be created with a prefilled address, which it puts into
 * the input once its view exists. As the user types, a text watcher enables the send button only
 * for a valid address and shows an error for invalid text. A click starts the request on an IO
 * thread and handles the result on the main thread. On success or failure, the button's label is
 * restored and a snackbar reports the outcome.
 */
package at.gallavel.emerec.mobile.onboarding

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.model.EmailData
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import com.github.razir.progressbutton.ProgressParams
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ResetPasswordFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach, before onCreateView needs it, and cast there to AppCompatActivity; reading
     * it before attach throws because it is lateinit.
     */
    private lateinit var mContext: Context

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
    }

    /**
     * Registered as the send button's listener in onCreateView; any other view id is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.sendForgotPwButton -> {
                requestPasswordReset()
            }
        }
    }

    private fun requestPasswordReset() {
        // Swaps the button text for a white spinner; this needs the bindProgressButton call made
        // in onCreateView.
        this.view?.findViewById<Button>(ViewIds.sendForgotPwButton)?.showProgress(ButtonLoadingStyle.instance)
        // A client is built on every click. The address is read from the input at click time, so
        // it matches what enabled the button. The view is looked up with ?. in the callbacks
        // because it may be gone when the response arrives.
        RetrofitFactory.instance.createRetrofit(mContext, AppConfig.getAccountUrl(mContext))
                .create(EmerecApi::class.java)
                .resetPassword(EmailData(requireView().findViewById<TextInputEditText>(ViewIds.resetPasswordTextInput).text.toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Any?>() {

                    // Any failure restores the button label and shows AppUtils' generic snackbar,
                    // with no detail from the error.
                    override fun onError(error: Throwable) {
                        this@ResetPasswordFragment.view?.findViewById<Button>(ViewIds.sendForgotPwButton)?.hideProgress(R.string.fragment_reset_password_button_text)
                        this@ResetPasswordFragment.view?.findViewById<RelativeLayout>(ViewIds.resetPasswordRootLayout)?.let { AppUtils.showSnackbar(mContext, it) }
                    }

                    // The response body is ignored; only completion matters.
                    override fun onSuccess(item: Any?) {
                        this@ResetPasswordFragment.view?.findViewById<Button>(ViewIds.sendForgotPwButton)?.hideProgress(R.string.fragment_reset_password_button_text)
                        this@ResetPasswordFragment.view?.findViewById<RelativeLayout>(ViewIds.resetPasswordRootLayout)?.let { AppUtils.showMultilineSnackbar(it, getString(R.string.fragment_forgot_pw_snackbar_text)) }
                    }
                })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_reset_password, container, false)
        view.findViewById<Button>(ViewIds.sendForgotPwButton).setOnClickListener(this)

        (mContext as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        (mContext as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Binding must happen before showProgress or hideProgress run on this button; the text
        // animator fades between the label and the spinner.
        this.bindProgressButton(view.findViewById<Button>(ViewIds.sendForgotPwButton))
        view.findViewById<Button>(ViewIds.sendForgotPwButton).attachTextChangeAnimator()

        // The send button is only enabled for a valid e-mail address
        view.findViewById<TextInputEditText>(ViewIds.resetPasswordTextInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Enabled only when the text is non-empty and AppUtils accepts it. For example,
                // "a@" that fails the check disables the button, and clearing the field also
                // disables it through the non-empty test.
                view.findViewById<Button>(ViewIds.sendForgotPwButton).isEnabled = view.findViewById<TextInputEditText>(ViewIds.resetPasswordTextInput).text?.isNotEmpty() == true && AppUtils.isValidEmail(editable?.toString())
                if (editable != null) {
                    if (editable.isNotEmpty() && !AppUtils.isValidEmail(editable.toString())) {
                        // The message is set only when no error is showing, so it is not
                        // reassigned on every keystroke.
                        if (view.findViewById<TextInputLayout>(ViewIds.resetPasswordTextInputLayout).error == null) {
                            view.findViewById<TextInputLayout>(ViewIds.resetPasswordTextInputLayout).isErrorEnabled = true
                            view.findViewById<TextInputLayout>(ViewIds.resetPasswordTextInputLayout).error = getString(R.string.error_email_not_valid)
                        }
                    } else {
                        // Empty text or a valid address clears the error, so an empty field shows
                        // no message even though sending stays disabled.
                        view.findViewById<TextInputLayout>(ViewIds.resetPasswordTextInputLayout).isErrorEnabled = false
                        view.findViewById<TextInputLayout>(ViewIds.resetPasswordTextInputLayout).error = null
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The watcher is already attached, so setText runs the validation and sets the button
        // state for the prefilled address. A null address stored by newInstance reads back as null
        // and is skipped.
        arguments?.getString("EXTRA_EMAIL")?.let { email ->
            view.findViewById<TextInputEditText>(ViewIds.resetPasswordTextInput).setText(email)
        }
    }

    /**
     * Passed to showProgress to colour the spinner white; it holds no state, so one shared
     * instance serves every call.
     */
    private class ButtonLoadingStyle private constructor() : (ProgressParams) -> Unit {
        override fun invoke(holderStyle: ProgressParams) {
            holderStyle.progressColor = Color.WHITE
        }

        companion object {
            val instance = ButtonLoadingStyle()
        }
    }

    companion object {

        fun newInstance(email: String?): ResetPasswordFragment {
            return ResetPasswordFragment().apply {
                arguments = Bundle().apply {
                    putString("EXTRA_EMAIL", email)
                }
            }
        }

    }
}
