/*
 * Lets a user change their account password with three text fields: current, new and confirm. Text
 * watchers on each field call updateSendButton, and the new-password watcher also shows or clears
 * a rule error based on AppUtils.isValidPassword. A click on the send button checks that new and
 * confirm match, then sendPasswordChange posts SetPasswordData to EmerecApi while the button shows
 * a progress spinner. The result is reported by a snackbar through the host SettingsActivity, and
 * success also navigates back. onAttach must run before onCreateView, because mActivity is set
 * there and onCreateView uses it.
 */
package at.gallavel.emerec.mobile.preferences

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.model.SetPasswordData
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Acts as its own click listener, so onCreateView registers this instance on the send button.
 */
class ChangePasswordFragment : Fragment(), View.OnClickListener {

    companion object {
        fun newInstance() = ChangePasswordFragment()
    }

    /**
     * Set only in onAttach; because it is lateinit, reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: SettingsActivity

    /**
     * Runs after every edit of any of the three fields, so the button state always reflects the
     * current text. Confirm is only checked for being non-empty here; whether it matches is
     * checked in onClick. For example, a filled current field, a new password the rule rejects and
     * any confirm text leave the button disabled.
     */
    private fun updateSendButton() {
        val currentPwInput = requireView().findViewById<TextInputEditText>(ViewIds.currentPasswordTextInput)
        val newPwInput = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordTextInput)
        val confirmPwInput = requireView().findViewById<TextInputEditText>(ViewIds.confirmPasswordTextInput)
        val btn = requireView().findViewById<Button>(ViewIds.sendChangePwButton)

        // Btn is enabled if
        // - current pw has entered
        // - new pw valid
        // - confirm pw has entered
        btn.isEnabled = (
                currentPwInput.text?.isNotEmpty() == true &&
                AppUtils.isValidPassword(newPwInput.text.toString()) &&
                confirmPwInput.text?.isNotEmpty() == true)
    }

    /**
     * Builds a fresh Retrofit client on each call, pointed at the account URL from AppConfig.
     */
    private fun sendPasswordChange(oldPassword: String, newPassword: String) {

        // Show progress animation
        val btn = requireView().findViewById<Button>(ViewIds.sendChangePwButton)
        // The spinner replaces the button label, so both callbacks below restore the label with
        // hideProgress.
        btn.showProgress { progressColor = Color.WHITE }

        RetrofitFactory
            .instance.createRetrofit(mActivity, AppConfig.getAccountUrl(mActivity))
            .create(EmerecApi::class.java)
            .setPassword(SetPasswordData(oldPassword, newPassword))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<Any>() {
                override fun onError(error: Throwable) {
                    // The request can finish after the fragment is detached; requireView and
                    // getString would throw then, so the result is dropped.
                    if (!isAdded) return

                    // Hide progress animation
                    val btn = requireView().findViewById<Button>(ViewIds.sendChangePwButton)
                    btn.hideProgress(R.string.fragment_change_password_button_text)

                    val errorText = getString(R.string.default_request_error_text)
                    mActivity.showSnackbar(errorText, true)
                }

                override fun onSuccess(value: Any?) {
                    if (!isAdded) return

                    // Hide progress animation
                    val btn = requireView().findViewById<Button>(ViewIds.sendChangePwButton)
                    btn.hideProgress(R.string.fragment_change_password_button_text)

                    val infoText = getString(R.string.fragment_change_pw_snackbar_text)
                    mActivity.showSnackbar(infoText, false)

                    // On success the screen is left, returning to the previous settings screen.
                    mActivity.onBackPressed()
                }
            })

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // SettingsActivity.
        mActivity = context as SettingsActivity
    }

    override fun onClick(v: View?) {

        // Only the send button is handled; a null view or another id does nothing.
        if (v?.id == R.id.sendChangePwButton) {
            // Check if new password and confirm password matches

            val newPw = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordTextInput).text.toString()
            val confirmPw = requireView().findViewById<TextInputEditText>(ViewIds.confirmPasswordTextInput).text.toString()

            // Exact, case-sensitive comparison: for example "Abc1" against "abc1" puts the
            // mismatch error on both layouts and sends nothing.
            if (newPw == confirmPw) {
                // PW  match, reset error, start change password and start progress animation for button

                requireView().findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout).error = null
                requireView().findViewById<TextInputLayout>(ViewIds.confirmPasswordTextInputLayout).error = null

                val currentPwInput = requireView().findViewById<TextInputEditText>(ViewIds.currentPasswordTextInput)
                val currentPw = currentPwInput.text.toString()

                val newPwInput = requireView().findViewById<TextInputEditText>(ViewIds.newPasswordTextInput)
                val newPw = newPwInput.text.toString()

                // The current password is sent as typed; its non-empty check comes only from the
                // button's enabled state.
                sendPasswordChange(currentPw, newPw)
            } else {
                // PW dont match, show error
                val passwordError = getString(R.string.fragment_change_password_confirm_error)

                // The same message goes on both layouts. Editing the confirm field clears its
                // copy, and the new field's copy is cleared once that field holds a valid
                // password.
                requireView().findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout).error = passwordError
                requireView().findViewById<TextInputLayout>(ViewIds.confirmPasswordTextInputLayout).error = passwordError
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_change_password, container, false)

        view.findViewById<Button>(ViewIds.sendChangePwButton).setOnClickListener(this)

        // Shows the up arrow in the host's action bar while this screen is open.
        mActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        mActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Binding and the text animator must be set up before showProgress and hideProgress are
        // used in sendPasswordChange.
        bindProgressButton(view.findViewById<Button>(ViewIds.sendChangePwButton))
        view.findViewById<Button>(ViewIds.sendChangePwButton).attachTextChangeAnimator()

        val currentPasswordInput = view.findViewById<TextInputEditText>(ViewIds.currentPasswordTextInput)
        currentPasswordInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSendButton()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val newPasswordInput = view.findViewById<TextInputEditText>(ViewIds.newPasswordTextInput)
        newPasswordInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSendButton()

                // Like the confirm watcher, this calls updateSendButton first, then adjusts only
                // the new-password layout's error.
                if (s != null) {
                    if (!AppUtils.isValidPassword(s.toString())) {
                        // The rule error is set only when no error is shown. This avoids resetting
                        // it on every keystroke, and it also means an existing mismatch message
                        // stays in place while the password is still invalid.
                        if (view.findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout).error == null) {
                            view.findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout).isErrorEnabled = true
                            view.findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout).error =
                                getString(R.string.error_password_restriction)
                        }
                    } else {
                        // A valid new password clears any error on this layout, including a
                        // mismatch message left by onClick.
                        view.findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout).isErrorEnabled = false
                        view.findViewById<TextInputLayout>(ViewIds.newPasswordTextInputLayout).error = null
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val confirmPasswordInput = view.findViewById<TextInputEditText>(ViewIds.confirmPasswordTextInput)
        confirmPasswordInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSendButton()
                // Any edit of the confirm field removes its mismatch error, even though the two
                // fields may still differ.
                view.findViewById<TextInputLayout>(ViewIds.confirmPasswordTextInputLayout).error = null
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        return view
    }
}
