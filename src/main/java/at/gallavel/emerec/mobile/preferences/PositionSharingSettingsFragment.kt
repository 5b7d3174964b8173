/*
 * Shows a settings screen where the user picks how much location detail to share, grants the
 * location permission, and turns location sharing on or off. Tapping a detail row calls
 * updateRadioButtons, which ticks the radios and, if the level differs from the stored one, sends
 * it to the server through sendLocationUserType. Only after the server succeeds is the level
 * stored and applied: the transmission flag, the synced setting, the tracking service and the
 * share switch are all updated. The permission switch gates the rest of the layout, and a receiver
 * registered only between onResume and onPause refreshes the share switch when transmission
 * changes elsewhere.
 */
package at.gallavel.emerec.mobile.preferences

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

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
import at.gallavel.emerec.mobile.service.LocationTrackingService

import com.google.android.material.snackbar.Snackbar

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Row clicks come back through onClick, which picks a detail level by the id of the clicked view.
 */
class PositionSharingSettingsFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach and used by every preference, permission and service call, so none of them
     * may run before the fragment is attached.
     */
    private lateinit var mContext: Context

    // User type options
    private lateinit var mRadioButtonAlways: RadioButton
    /**
     * No radio exists for NONE; that level is shown by clearing both buttons.
     */
    private lateinit var mRadioButtonNormal: RadioButton

    /**
     * Both permission requests use this code, so onRequestPermissionsResult handles them in the
     * same way no matter which switch asked.
     */
    private val requestCode = 5000

    companion object {
        /**
         * Takes no arguments; the screen reads all its state from AppPreferences.
         */
        fun newInstance(): PositionSharingSettingsFragment {
            return PositionSharingSettingsFragment()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_position_sharing_pref, container, false)

        mRadioButtonAlways = view.findViewById(ViewIds.radioButtonAlways)
        mRadioButtonNormal = view.findViewById(ViewIds.radioButtonNormal)

        // The whole row gets the click listener, not the radio button, so a tap anywhere on the
        // row selects the level.
        view.findViewById<LinearLayout>(ViewIds.posSharingAlwaysLayout).setOnClickListener(this@PositionSharingSettingsFragment)
        view.findViewById<LinearLayout>(ViewIds.posSharingNormalLayout).setOnClickListener(this@PositionSharingSettingsFragment)

        // Display previous state
        updateRadioButtons(readLocationUserType())

        (mContext as AppCompatActivity).supportActionBar?.setTitle(R.string.pref_location_transmission_title)

        // Runs here because it needs the inflated view passed in and cannot use requireView() yet.
        setupAlwaysLayoutText(view)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Order matters: the share switch listener exists before setupPermissionSwitch runs, so if
        // setupPermissionSwitch forces a checked share switch off, that listener fires and stores
        // transmission as disabled.
        initShareLocationSwitch()
        setupPermissionSwitch()
    }

    private fun initShareLocationSwitch() {
        // Checked only when transmission is enabled in preferences and the permission is held.
        // When this runs again, the listener from the earlier call is still attached, so a change
        // of state here runs it before the new listener replaces it.
        requireView().findViewById<Switch>(ViewIds.shareLocationSwitch).apply {
            isChecked = AppPreferences.getLocationTransmissionEnabled(mContext) && hasLocationPermission()
        }

        updateShareLocationText()

        // The preference is written before the permission check, so turning the switch on stores
        // true even when the permission still has to be requested.
        requireView().findViewById<Switch>(ViewIds.shareLocationSwitch).setOnCheckedChangeListener { _, isChecked ->

            AppPreferences.setLocationTransmissionEnabled(mContext, isChecked)

            updateShareLocationText()

            // Check if we need to request permission first
            if (isChecked && !hasLocationPermission()) {
                // Only fine location is requested. If it is granted, onRequestPermissionsResult
                // checks the permission switch rather than this one.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
            } else {
                AppPreferences.setLocationTransmissionEnabled(mContext, isChecked)
                // Start the location transmission service depending if switch is enabled/disabled
                LocationTrackingService.startIfPermitted(mContext)
            }
        }
    }

    /**
     * Either fine or coarse location counts, so a coarse-only grant passes even though the
     * requests ask for fine.
     */
    private fun hasLocationPermission(): Boolean {
        return (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so the receiver is registered only while the fragment is resumed
        // and is never unregistered without a matching registration.
        registerLocationReceiver()
    }

    override fun onPause() {
        super.onPause()
        mContext.unregisterReceiver(broadcastReceiver)
    }

    private fun registerLocationReceiver() {
        // STARTUP_FINISHED is included in the filter, but onReceive acts only on
        // LOCATION_TRANSMISSION_CHANGED and ignores every other action.
        val filter = IntentFilter(BroadcastAction.STARTUP_FINISHED.action)
        filter.addAction(BroadcastAction.LOCATION_TRANSMISSION_CHANGED.action)
        mContext.registerReceiver(broadcastReceiver, filter)
    }

    /**
     * A property initializer, so it is created with the fragment and exists before onResume
     * registers it.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BroadcastAction.LOCATION_TRANSMISSION_CHANGED.action) {
                initShareLocationSwitch()
            }
        }
    }

    /**
     * Shows the loading overlay and sends the level's ordinal to the server, so reordering the
     * DetailLevel constants changes the number the server receives.
     */
    private fun sendLocationUserType(state: DetailLevel) {
        view?.findViewById<RelativeLayout>(ViewIds.posSharingLoadingOverlay)?.setVisibility(View.VISIBLE)
        val restClient =
                RetrofitFactory.instance.createRetrofit(mContext, AppConfig.getApiUrl(mContext)).create(EmerecApi::class.java)

        // The request runs on the IO scheduler and the result is delivered on the main thread,
        // where the view code below may touch widgets.
        restClient.updateUserType(UserTypeParameters(state.ordinal))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<Void>() {
                    override fun onSuccess(value: Void?) {
                        // The response can arrive after the fragment is detached; without this
                        // guard, getString and requireView inside the handlers would throw.
                        if (isAdded) {
                            // The level is stored only after the server accepts it, so
                            // readLocationUserType always returns the last confirmed level.
                            AppPreferences.setLocationUserType(mContext, state.name)
                            view?.findViewById<RelativeLayout>(ViewIds.posSharingLoadingOverlay)?.setVisibility(View.GONE)
                            applyLocationUserType(state)
                        }
                    }

                    override fun onError(error: Throwable) {
                        if (isAdded) {
                            // Resets the radios to the stored level. That level equals the stored
                            // value, so updateRadioButtons sends nothing and no retry loop starts.
                            updateRadioButtons(readLocationUserType())
                            view?.findViewById<RelativeLayout>(ViewIds.posSharingLoadingOverlay)?.setVisibility(View.GONE)

                            val errorMessage = getString(R.string.default_request_error_text)
                            showSnackbar(errorMessage, true)

                            error.printStackTrace()
                        }
                    }
                })
    }

    /**
     * Example: the stored level is NORMAL and the user taps the Always row, so EXTENSIVE arrives
     * here. The radios flip, NORMAL differs from EXTENSIVE, and a request is sent. Tapping Normal
     * when NORMAL is stored only sets the radios. The call in onCreateView passes the stored
     * value, so it never sends.
     */
    private fun updateRadioButtons(userType: DetailLevel) {
        when (userType) {
            DetailLevel.NORMAL -> {
                mRadioButtonAlways.isChecked = false
                mRadioButtonNormal.isChecked = true
            }
            DetailLevel.EXTENSIVE -> {
                mRadioButtonAlways.isChecked = true
                mRadioButtonNormal.isChecked = false
            }
            DetailLevel.NONE -> {
                mRadioButtonAlways.isChecked = false
                mRadioButtonNormal.isChecked = false
            }
        }

        // check if the current location user type was changed
        if (readLocationUserType() != userType) {
            sendLocationUserType(userType)
        }
    }

    /**
     * EXTENSIVE turns transmission on, while NORMAL and NONE turn it off. The service is then
     * started and the share switch is re-read, so the switch reflects the new preference.
     */
    private fun applyLocationUserType(detailLevel: DetailLevel) {
        when (detailLevel) {
            DetailLevel.EXTENSIVE -> {
                showSnackbar(getString(R.string.fragment_position_sharing_always_snackbar_text))
                AppPreferences.setLocationTransmissionEnabled(mContext, true)
            }
            DetailLevel.NORMAL -> {
                showSnackbar(getString(R.string.fragment_position_sharing_normal_snackbar_text))
                AppPreferences.setLocationTransmissionEnabled(mContext, false)
            }
            DetailLevel.NONE -> {
                AppPreferences.setLocationTransmissionEnabled(mContext, false)
            }
        }
        // Syncs the constant's name, unlike the REST call, which sends its ordinal.
        StartupSync.instance.sendSetting(mContext, "location_user_type", detailLevel.name)
        LocationTrackingService.startIfPermitted(mContext)
        initShareLocationSwitch()
    }

    /**
     * Called with true only when the permission switch is on and the permission is held, or after
     * a grant.
     */
    private fun setShareLocationPermitted(enabled: Boolean) {
        // disable/enable layout
        setSettingsLayoutEnabled(enabled)
        // save permitted switch state
        AppPreferences.setShareLocationPermitted(mContext, enabled)
        StartupSync.instance.sendSetting(mContext, "share_location_permitted", enabled)
        // ensure location switch has correct state
        if (!enabled) {
            // Turning the permission off forces the share switch off. Turning it on re-checks the
            // share switch only when the stored level is EXTENSIVE.
            requireView().findViewById<Switch>(ViewIds.shareLocationSwitch).isChecked = false
        } else if (enabled && AppPreferences.getLocationUserType(mContext) == DetailLevel.EXTENSIVE.name) {
            requireView().findViewById<Switch>(ViewIds.shareLocationSwitch).isChecked = true
        }
        // Runs last because the text depends on both the permitted flag just saved and the switch
        // state just set.
        updateShareLocationText()
    }

    /**
     * Both detail rows, the share switch and its status text are always enabled or disabled
     * together; the permission switch itself stays usable.
     */
    private fun setSettingsLayoutEnabled(enabled: Boolean) {
        if (enabled) {
            enableView(requireView().findViewById<LinearLayout>(ViewIds.posSharingNormalLayout))
            enableView(requireView().findViewById<LinearLayout>(ViewIds.posSharingAlwaysLayout))
            enableView(requireView().findViewById<Switch>(ViewIds.shareLocationSwitch))
            enableView(requireView().findViewById<TextView>(ViewIds.shareLocationText))
        } else {
            disableView(requireView().findViewById<LinearLayout>(ViewIds.posSharingNormalLayout))
            disableView(requireView().findViewById<LinearLayout>(ViewIds.posSharingAlwaysLayout))
            disableView(requireView().findViewById<Switch>(ViewIds.shareLocationSwitch))
            disableView(requireView().findViewById<TextView>(ViewIds.shareLocationText))
        }
    }

    /**
     * Not permitted shows the disabled text whatever the switch state. Otherwise the text shows
     * active or inactive according to the switch.
     */
    private fun updateShareLocationText() {
        if (!AppPreferences.getShareLocationPermitted(mContext)) {
            requireView().findViewById<TextView>(ViewIds.shareLocationText).text =
                    getString(R.string.pref_location_transmission_disabled)
        } else if (requireView().findViewById<Switch>(ViewIds.shareLocationSwitch).isChecked) {
            requireView().findViewById<TextView>(ViewIds.shareLocationText).text =
                    getString(R.string.pref_location_transmission_active)
        } else {
            requireView().findViewById<TextView>(ViewIds.shareLocationText).text =
                    getString(R.string.pref_location_transmission_inactive)
        }
    }

    /**
     * Dims the view to 30 percent opacity so the disabled state is visible as well as effective.
     */
    private fun disableView(view: View) {
        view.alpha = 0.3f
        view.isEnabled = false
    }

    private fun enableView(view: View) {
        view.alpha = 1f
        view.isEnabled = true
    }

    /**
     * A null view matches no branch, and the click is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.posSharingNoneLayout -> updateRadioButtons(DetailLevel.NONE)
            R.id.posSharingNormalLayout -> updateRadioButtons(DetailLevel.NORMAL)
            R.id.posSharingAlwaysLayout -> updateRadioButtons(DetailLevel.EXTENSIVE)
            R.id.finishOnboardingButton -> saveLocationUserType()
        }
    }

    /**
     * Produces only NORMAL or EXTENSIVE, never NONE. Unlike updateRadioButtons, it always sends,
     * even when the level is unchanged.
     */
    private fun saveLocationUserType() {

        // default: update to NORMAL
        var newDetailLevel = DetailLevel.NORMAL

        if (view?.findViewById<AppCompatRadioButton?>(ViewIds.radioButtonAlways)?.isChecked == true) {
            newDetailLevel = DetailLevel.EXTENSIVE
        }

        sendLocationUserType(newDetailLevel)
    }

    /**
     * If the stored string is not a DetailLevel constant name, valueOf throws
     * IllegalArgumentException, and NORMAL is returned instead.
     */
    private fun readLocationUserType(): DetailLevel {
        val locationUserType = AppPreferences.getLocationUserType(mContext)

        var detailLevel = DetailLevel.NORMAL

        try {
            detailLevel = DetailLevel.valueOf(locationUserType)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return detailLevel
    }

    /**
     * Only the first result is checked, so an empty array from a cancelled dialog counts as a
     * denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (granted) {
                // Checking the permission switch also fires its listener, which now finds the
                // permission held and calls setShareLocationPermitted(true) before the direct call
                // below.
                requireView().findViewById<Switch>(ViewIds.shareLocationPermissionSwitch).isChecked = granted
                setShareLocationPermitted(granted)
            } else {
                // On denial only a message appears. The permission switch was already unchecked
                // when the request was made from it.
                showSnackbar(getString(R.string.location_permission_snackbar_text))
            }
        }
    }

    /**
     * The string resource must contain the literal %1$. Otherwise indexOf returns -1, and setSpan
     * throws on the negative start.
     */
    private fun setupAlwaysLayoutText(view: View) {
        val text = getString(R.string.fragment_position_sharing_always_text)

        val spannableText = SpannableString(text)
        // set icon to size of 14dp
        val iconSize = AppUtils.dpToPx(14f, mContext)
        val iconDrawable = mContext.getDrawable(R.drawable.ic_error_outline_black_24dp)!!.apply {
            // The icon is square. The pixel size from dpToPx is truncated to an integer for the
            // bounds.
            setBounds(0, 0, iconSize.toInt(), iconSize.toInt())
        }

        val placeholderStart = spannableText.indexOf("%1$")
        // The three placeholder characters are covered by the image span, so they are drawn as the
        // icon instead of text.
        val placeholderEnd = placeholderStart + 3 // %1$ is 3 chars wide

        // set the icon as replacement and italic for following text
        spannableText.setSpan(
            CachedImageSpan(iconDrawable, mContext),
            placeholderStart,
            placeholderEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The italic span runs from the placeholder to the end of the text, so the icon and
        // everything after it are italic.
        spannableText.setSpan(
            StyleSpan(Typeface.ITALIC),
            placeholderStart, spannableText.length,
            0
        )
        view.findViewById<TextView?>(ViewIds.posSharingAlwaysText)?.text = spannableText
    }

    /**
     * The switch is checked only when both the stored permitted flag and the OS permission are
     * true, so revoking the permission in system settings shows as off here.
     */
    private fun setupPermissionSwitch() {
        val permittedInPrefs = AppPreferences.getShareLocationPermitted(mContext)
        // set permission switch state if location permission was granted
        requireView().findViewById<Switch>(ViewIds.shareLocationPermissionSwitch).isChecked = permittedInPrefs && hasLocationPermission()

        // disable layout if no permission was granted
        setSettingsLayoutEnabled(requireView().findViewById<Switch>(ViewIds.shareLocationPermissionSwitch).isChecked)
        if (!requireView().findViewById<Switch>(ViewIds.shareLocationPermissionSwitch).isChecked) {
            requireView().findViewById<Switch>(ViewIds.shareLocationSwitch).isChecked = false
        }

        // request location permission if switch was toggled but no permission was granted
        requireView().findViewById<Switch>(ViewIds.shareLocationPermissionSwitch).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !hasLocationPermission()) {
                // Unchecking straight after the request re-fires this listener with false, which
                // calls setShareLocationPermitted(false). The switch turns on only through the
                // grant path in onRequestPermissionsResult.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
                requireView().findViewById<Switch>(ViewIds.shareLocationPermissionSwitch).isChecked = false
            } else {
                setShareLocationPermitted(isChecked)
            }
        }
    }

    /**
     * Error messages get the secondary colour as background, and the text is limited to two lines
     * through the Material snackbar's own text view id.
     */
    fun showSnackbar(message: String, isError: Boolean = false) {
        val rootView: RelativeLayout = requireView().findViewById(ViewIds.posSharingRootLayout)

        val snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)

        if (isError) {
            snackbar.view.setBackgroundColor(resources.getColor(R.color.secondaryColor))
        }

        val textView = snackbar.view.findViewById<TextView>(R.id.snackbar_text)
        textView.maxLines = 2

        snackbar.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
