/*
 * Runs the onboarding step where the user picks one of three location-sharing levels by tapping
 * its row, then submits the choice to the server. onCreateView binds the rows and the finish
 * button to onClick. A row tap only moves the radio selection through setViewsByDetailLevel. The
 * finish button calls readSelectionAndSave, which hands off to submitLocationSetting. The request
 * runs as an RxJava Single on the io scheduler and reports back on the main thread. On success the
 * choice is saved to AppPreferences, settings are synced through StartupSync, MainActivity is
 * started and this activity finishes; on failure the radios revert to the saved level and an error
 * snackbar appears.
 */
package at.gallavel.emerec.mobile.onboarding

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment

import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.model.DetailLevel
import at.gallavel.emerec.mobile.model.UserTypeParameters
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.BroadcastAction
import at.gallavel.emerec.mobile.navigation.CachedImageSpan
import at.gallavel.emerec.mobile.navigation.StartupSync
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory

import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.snackbar.Snackbar

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Serves as its own click listener for the three option rows and the finish button, so every tap
 * passes through onClick.
 */
class PositionSharingFragment : Fragment(), View.OnClickListener {

    companion object {
        fun newInstance() = PositionSharingFragment()
    }

    /**
     * Set in onAttach and used by the network callbacks, which run only while isAdded is true.
     */
    private lateinit var mContext: Context
    /**
     * These three are assigned in onCreateView; calling setViewsByDetailLevel before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var radioButtonNone: RadioButton
    private lateinit var radioButtonNormal: RadioButton
    private lateinit var radioButtonAlways: RadioButton

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * A null view or an unlisted id falls through and does nothing; the "Always" row maps to
     * DetailLevel.EXTENSIVE.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.posSharingNoneLayout -> {
                setViewsByDetailLevel(DetailLevel.NONE)
            }
            R.id.posSharingNormalLayout -> {
                setViewsByDetailLevel(DetailLevel.NORMAL)
            }
            R.id.posSharingAlwaysLayout -> {
                setViewsByDetailLevel(DetailLevel.EXTENSIVE)
            }
            R.id.finishOnboardingButton -> {
                readSelectionAndSave()
            }
        }
    }

    /**
     * Starts from NORMAL and upgrades to EXTENSIVE only when the Always radio is checked; the None
     * radio only sets the disable flag. For example, with None checked this calls
     * submitLocationSetting(NORMAL, true). With no view it submits (NORMAL, false).
     */
    private fun readSelectionAndSave() {
        var upload = DetailLevel.NORMAL
        var disable = false
        view?.let {
            if (it.findViewById<RadioButton>(ViewIds.radioButtonAlways)?.isChecked == true) upload = DetailLevel.EXTENSIVE
            disable = it.findViewById<RadioButton>(ViewIds.radioButtonNone)?.isChecked == true
        }
        submitLocationSetting(upload, disable)
    }

    /**
     * DetailLevel.valueOf throws IllegalArgumentException for a stored string that is not an enum
     * name; that case falls back to NONE.
     */
    private fun readSavedUserType(): DetailLevel {
        return try {
            val text = AppPreferences.getLocationUserType(mContext)
            DetailLevel.valueOf(text)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            DetailLevel.NONE
        }
    }

    /**
     * Puts an icon in place of the three-character "%1$" placeholder in the string resource and
     * italicises everything from the placeholder to the end. The resource must contain the
     * placeholder, since indexOf returns -1 otherwise and setSpan rejects a negative start.
     */
    private fun setupAlwaysText(view: View) {
        // Create the text with icon.
        val actionBarIconSize = 14F
        val text = getString(R.string.fragment_position_sharing_always_text)
        val spannedText = SpannableString(text)
        // The 14 dp size is converted to pixels and used for both width and height, so the icon is
        // square.
        val sizePx = AppUtils.dpToPx(actionBarIconSize, mContext)
        val icon = mContext.getDrawable(R.drawable.ic_error_outline_black_24dp)!!
        icon.setBounds(0, 0, sizePx.toInt(), sizePx.toInt())
        val startIndex = spannedText.indexOf("%1$")
        // Adding 3 covers exactly the "%1$" characters, so the image span hides the placeholder
        // text.
        val endIndex = startIndex + 3
        spannedText.setSpan(
            CachedImageSpan(icon, mContext),
            startIndex,
            endIndex,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannedText.setSpan(StyleSpan(Typeface.ITALIC), startIndex, spannedText.length, 0)
        view.findViewById<TextView>(ViewIds.posSharingAlwaysText)?.text = spannedText
    }

    /**
     * Shows a spinner on the finish button and posts the level's ordinal to the server. The value
     * sent therefore depends on the declaration order of DetailLevel, and reordering that enum
     * changes what the server receives.
     */
    private fun submitLocationSetting(detailLevel: DetailLevel, disableLocationSharing: Boolean) {
        view?.findViewById<Button>(ViewIds.finishOnboardingButton)?.let { button ->
            button.showProgress {
                progressColor = Color.WHITE
            }
        }
        val context = mContext
        val url = AppConfig.getApiUrl(context)
        // The request runs on the io scheduler and the callbacks are delivered on the main thread,
        // so the views can be touched from them.
        RetrofitFactory.instance.createRetrofit(context, url).create(EmerecApi::class.java)
            .updateUserType(UserTypeParameters(detailLevel.ordinal))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<Void>() {
                override fun onSuccess(value: Void?) {
                    // The response can arrive after the fragment has been detached; without this
                    // check getString, view lookups and the activity cast could fail.
                    if (isAdded) {
                        // The level is stored locally only after the server has accepted it, which
                        // is what lets onError fall back to the last stored value.
                        AppPreferences.setLocationUserType(mContext, detailLevel.name)
                        view?.findViewById<Button>(ViewIds.finishOnboardingButton)?.let { button ->
                            button.hideProgress(R.string.fragment_position_sharing_save)
                        }
                        view?.findViewById<RelativeLayout>(ViewIds.posSharingLoadingOverlay)?.visibility =
                            View.GONE
                        // Turning sharing off clears both preferences and then syncs the value
                        // read back. The other branch lets onLocationTypeChanged set and sync the
                        // preferences for the chosen level.
                        if (disableLocationSharing) {
                            AppPreferences.setLocationTransmissionEnabled(
                                mContext,
                                false
                            )
                            AppPreferences.setShareLocationPermitted(mContext, false)
                            val setting = AppPreferences.getShareLocationPermitted(mContext)
                            StartupSync.instance.sendSetting(mContext,"share_location_permitted", setting)
                        } else {
                            onLocationTypeChanged(detailLevel)
                        }
                        // Onboarding counts as finished in both branches, whether sharing was
                        // disabled or not.
                        AppPreferences.setOnboardingFinished(mContext, true)

                        StartupSync.instance.sendSetting(mContext, "onboarding_finished", true)

                        val intent = Intent(mContext, MainActivity::class.java)
                        // The extras of the hosting activity's intent are passed on to
                        // MainActivity. The cast assumes the host is an AppCompatActivity and
                        // throws ClassCastException otherwise.
                        intent.putExtras((mContext as AppCompatActivity).intent)
                        mContext.startActivity(intent)
                        activity?.finish()
                    }
                }

                override fun onError(error: Throwable) {
                    if (isAdded) {
                        // Reverts the radios to the last successfully saved level, or to NONE when
                        // nothing valid is stored.
                        setViewsByDetailLevel(readSavedUserType())
                        view?.findViewById<Button>(ViewIds.finishOnboardingButton)?.let { button ->
                            button.hideProgress(R.string.fragment_position_sharing_save)
                        }
                        view?.findViewById<RelativeLayout>(ViewIds.posSharingLoadingOverlay)?.visibility =
                            View.GONE
                        val requestError = getString(R.string.default_request_error_text)
                        showSnackbar(requestError, true)
                        error.printStackTrace()
                    }
                }
            })
    }

    /**
     * All three radios are set explicitly each time, so exactly one stays checked whatever the
     * previous state.
     */
    private fun setViewsByDetailLevel(detailLevel: DetailLevel) {
        when (detailLevel) {
            DetailLevel.NONE -> {
                radioButtonNone.isChecked = true
                radioButtonAlways.isChecked = false
                radioButtonNormal.isChecked = false
            }
            DetailLevel.NORMAL -> {
                radioButtonNone.isChecked = false
                radioButtonAlways.isChecked = false
                radioButtonNormal.isChecked = true
            }
            DetailLevel.EXTENSIVE -> {
                radioButtonNone.isChecked = false
                radioButtonAlways.isChecked = true
                radioButtonNormal.isChecked = false
            }
        }
    }

    private fun sendBroadcastAction(action: BroadcastAction) {
        val intent = Intent(action.action)
        mContext.sendBroadcast(intent)
    }

    /**
     * EXTENSIVE enables both transmission and the sharing permission. NORMAL permits sharing but
     * turns transmission off. NONE changes neither preference, yet the level, the current
     * permission and the broadcast are still sent in every case.
     */
    private fun onLocationTypeChanged(detailLevel: DetailLevel) {
        if (detailLevel == DetailLevel.EXTENSIVE) {
            val snackbarText = getString(R.string.fragment_position_sharing_always_snackbar_text)
            showSnackbar(snackbarText, false)
            AppPreferences.setLocationTransmissionEnabled(mContext, true)
            AppPreferences.setShareLocationPermitted(mContext, true)
        } else if (detailLevel == DetailLevel.NORMAL) {
            val snackbarText = getString(R.string.fragment_position_sharing_normal_snackbar_text)
            showSnackbar(snackbarText, false)
            AppPreferences.setLocationTransmissionEnabled(mContext, false)
            AppPreferences.setShareLocationPermitted(mContext, true)
        }
        StartupSync.instance.sendSetting(mContext,"location_user_type", detailLevel.name)
        val setting = AppPreferences.getShareLocationPermitted(mContext)
        StartupSync.instance.sendSetting(mContext,"share_location_permitted", setting)
        // The broadcast lets receivers elsewhere react to the new transmission setting.
        sendBroadcastAction(BroadcastAction.LOCATION_TRANSMISSION_CHANGED)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The radio fields must be assigned before the setViewsByDetailLevel call below, which
        // dereferences them.
        val view = inflater.inflate(R.layout.fragment_position_sharing, container, false)
        radioButtonAlways = view.findViewById<AppCompatRadioButton>(ViewIds.radioButtonAlways)
        radioButtonNone = view.findViewById<AppCompatRadioButton>(ViewIds.radioButtonNone)
        radioButtonNormal = view.findViewById<AppCompatRadioButton>(ViewIds.radioButtonNormal)
        view.findViewById<LinearLayout>(ViewIds.posSharingAlwaysLayout).setOnClickListener(this)
        view.findViewById<LinearLayout>(ViewIds.posSharingNormalLayout).setOnClickListener(this)
        view.findViewById<LinearLayout>(ViewIds.posSharingNoneLayout).setOnClickListener(this)
        view.findViewById<Button>(ViewIds.finishOnboardingButton).setOnClickListener(this)
        // Registering the button with this fragment's lifecycle is needed before showProgress and
        // hideProgress are used in submitLocationSetting.
        bindProgressButton(view.findViewById<Button>(ViewIds.finishOnboardingButton))
        view.findViewById<Button>(ViewIds.finishOnboardingButton).attachTextChangeAnimator()
        // The screen always opens on NONE, whatever level is already saved.
        setViewsByDetailLevel(DetailLevel.NONE)
        setupAlwaysText(view)
        return view
    }

    /**
     * Uses requireView, so it throws if called while the fragment has no view. The secondary
     * background marks error messages, and the text is allowed two lines.
     */
    fun showSnackbar(text: String, secondaryColor: Boolean) {
        val snackbar = Snackbar.make(requireView().findViewById<RelativeLayout>(ViewIds.posSharingRootLayout), text, Snackbar.LENGTH_LONG)
        if (secondaryColor) {
            snackbar.view.setBackgroundColor(resources.getColor(R.color.secondaryColor))
        }
        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        textView.maxLines = 2;
        snackbar.show()
    }
}
