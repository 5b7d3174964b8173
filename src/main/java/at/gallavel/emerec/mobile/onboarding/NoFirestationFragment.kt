package at.gallavel.emerec.mobile.onboarding

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import at.gallavel.emerec.mobile.MainActivity
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.model2.ServicePartner
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.BroadcastAction
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.preferences.InvitationFragment
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory

import com.github.razir.progressbutton.attachTextChangeAnimator
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress

import com.google.android.material.color.MaterialColors

import de.hdodenhof.circleimageview.CircleImageView

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Fragment displayed if a user has not yet joined a firestation.
 */
class NoFirestationFragment : androidx.fragment.app.Fragment(), View.OnClickListener {
  private lateinit var mActivity: OnboardingActivity

  companion object Factory {
    /**
     * Create a new instance of [NoFirestationFragment].
     * @param startFromOnboarding
     * Indicates if the fragment was launched as part of the onboarding process or later on.
     */
    fun newInstance(startFromOnboarding: Boolean): NoFirestationFragment {
      val args = Bundle()
      // continueToApp reads this key back. If the argument is missing, getBoolean returns false
      // and the fragment behaves as if it was not started from onboarding.
      args.putBoolean("EXTRA_START_FROM_ONBOARDING", startFromOnboarding)
      val fragment = NoFirestationFragment()
      fragment.arguments = args
      return fragment
    }
  }

  /**
   * Callback receiving confirmation status updates.
   */
  private val broadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // This may run alongside the startDemo success callback, so InvitationFragment can be shown
      // from either path.
      if (intent.action == BroadcastAction.CONFIRMATION_STATUS_CHANGED.action) {
        // Switch to invitation fragment as soon as a confirmation was requested
        mActivity.showFragment(InvitationFragment.newInstance(true), false)
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // Hosting this fragment in any activity other than OnboardingActivity throws
    // ClassCastException here, and every later use of mActivity relies on this cast.
    mActivity = context as OnboardingActivity
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    val view = inflater.inflate(R.layout.fragment_no_firestation, container, false)

    // Set title
    (mActivity as AppCompatActivity).supportActionBar?.setTitle(R.string.app_name)

    // Register for button click events
    bindProgressButton(view.findViewById<Button>(R.id.startDemoButton)!!)
    view.findViewById<Button>(R.id.startDemoButton)!!.attachTextChangeAnimator()
    // A single listener serves all three views, and onClick dispatches on the view id. A new
    // clickable view needs its own branch there.
    view.findViewById<Button>(R.id.startDemoButton).setOnClickListener(this)
    view.findViewById<Button>(R.id.continueDemoButton).setOnClickListener(this)
    view.findViewById<TextView>(R.id.servicePartnerEmail).setOnClickListener(this)

    view.findViewById<TextView>(R.id.noFsSubline)!!.text =
        getString(R.string.fragment_no_fire_station_sub_line, AppPreferences.getForename(mActivity))

    // Set colors
    view.findViewById<CircleImageView>(R.id.circleImageView)!!.setColorFilter(
        MaterialColors.getColor(mActivity, R.attr.colorOnBackground, Color.WHITE),
        PorterDuff.Mode.SRC_IN
    )
    // OR keeps the existing paint flags and only adds the underline.
    view.findViewById<TextView>(R.id.servicePartnerEmail)!!.paintFlags =
        view.findViewById<TextView>(R.id.servicePartnerEmail)!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG

    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Load ServicePartner information
    loadServicePartnerInfo()
  }

  /**
   * Registering here and unregistering in onPause keeps the receiver active only while the
   * fragment is resumed. Broadcasts sent while paused are not seen.
   */
  override fun onResume() {
    // Register confirmation receiver
    registerConfirmationReceiver()

    // Change button visibility based on used organization
    if (AppPreferences.getDemoOrg(mActivity)) {
      // Hide "Start demo" button and show "Continue" instead
      view?.findViewById<Button>(R.id.startDemoButton)?.visibility = View.GONE
      view?.findViewById<Button>(R.id.continueDemoButton)?.visibility = View.VISIBLE
    } else {
      // Show "Start demo" button and hide "Continue" button
      view?.findViewById<Button>(R.id.startDemoButton)?.visibility = View.VISIBLE
      view?.findViewById<Button>(R.id.continueDemoButton)?.visibility = View.GONE
    }

    super.onResume()
  }

  override fun onPause() {
    // Unregister broadcast receiver for confirmation status
    LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(broadcastReceiver)

    super.onPause()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  /**
   * Register broadcast receiver for confirmation status updates.
   */
  private fun registerConfirmationReceiver() {
    // Create intent filter
    val filter = IntentFilter()
    filter.addAction(BroadcastAction.CONFIRMATION_STATUS_CHANGED.action)

    // Register the receiver
    LocalBroadcastManager.getInstance(mActivity).registerReceiver(broadcastReceiver, filter)
  }

  /**
   * Start the demo of the app.
   */
  @SuppressLint("CheckResult")
  private fun startDemo() {
    // Switch to "execute" state of button
    view?.findViewById<Button>(R.id.startDemoButton)?.let { button ->
      button.showProgress { progressColor = Color.WHITE }
    }
    // Removing the listener blocks a second demo request while one is pending. Both onSuccess and
    // onError reattach it, so any new exit path must restore it too.
    view?.findViewById<Button>(R.id.startDemoButton)?.setOnClickListener(null)

    // Set up retrofit
    val retrofit = RetrofitFactory.instance
        .createRetrofit(mActivity, AppConfig.getApiUrl(mActivity))
    val emerecService = retrofit.create(EmerecApi::class.java)

    // Request join confirmation to the firestation
    emerecService.inviteToDemoOrg()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : SingleSubscriber<Void?>() {
          override fun onSuccess(v: Void?) {
            // Restore button
            view?.findViewById<Button>(R.id.startDemoButton)?.run {
              hideProgress(R.string.fragment_no_fire_station_start_demo)
            }
            view?.findViewById<Button>(R.id.startDemoButton)?.setOnClickListener(this@NoFirestationFragment)

            // Ignore response if fragment is not attached anymore
            if (!isAdded) {
              return
            }

            // Switch to invitation fragment as soon as a confirmation was requested
            mActivity.showFragment(InvitationFragment.newInstance(true), false)
          }

          // Restoring the button after the error message lets the user retry the demo request.
          override fun onError(error: Throwable) {
            // Restore button
            mActivity.showError()
            view?.findViewById<Button>(R.id.startDemoButton)?.run {
              hideProgress(R.string.fragment_no_fire_station_start_demo)
            }
            view?.findViewById<Button>(R.id.startDemoButton)?.setOnClickListener(this@NoFirestationFragment)
          }
        })
  }

  /**
   * Load [ServicePartner] info and display given information.
   */
  @SuppressLint("CheckResult")
  private fun loadServicePartnerInfo() {
    // Set up retrofit
    val retrofit = RetrofitFactory.instance
        .createRetrofit(mActivity, AppConfig.getApiUrl(mActivity))
    val emerecService = retrofit.create(EmerecApi::class.java)

    // Ask the server for the organization's ServicePartner
    emerecService.servicePartner
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : SingleSubscriber<ServicePartner>() {
          override fun onSuccess(result: ServicePartner) {
            // Ignore response if fragment is not attached anymore
            if (!isAdded) {
              return
            }

            // Display the retrieved information
            view?.findViewById<TextView>(R.id.servicePartnerEmail)?.text = result.email
            view?.findViewById<TextView>(R.id.servicePartnerName)?.text = result.name

            // Hide progress
            requireView().findViewById<ProgressBar>(R.id.progressOverlay).visibility =
                View.GONE
          }

          override fun onError(error: Throwable) {
            // Ignore response if fragment is not attached anymore
            if (!isAdded) {
              return
            }

            // Handle exception
            requireView().findViewById<ProgressBar>(R.id.progressOverlay).visibility = View.GONE
            mActivity.showError()
          }
        })
  }

  /**
   * Open an e-mail client to send an e-mail to the [ServicePartner].
   */
  private fun sendSupportEmail() {
    // Set up intent which launches the mail program
    val uriIntent = Intent(Intent.ACTION_SENDTO).apply {
      // The mailto selector limits resolution to e-mail apps, while the ACTION_SEND intent still
      // carries the recipient and subject extras.
      data = Uri.parse("mailto:")
    }
    val intent = Intent(Intent.ACTION_SEND)
    intent.putExtra(
        Intent.EXTRA_EMAIL,
        arrayOf(view?.findViewById<TextView>(R.id.servicePartnerEmail)?.text.toString())
    )
    intent.putExtra(Intent.EXTRA_SUBJECT,
        mActivity.getString(R.string.support_mail_subject, AppUtils.getAppVersion(mActivity)))
    intent.selector = uriIntent

    // Send the intent if a client is available
    if (intent.resolveActivity(mActivity.packageManager) != null) {
      startActivity(intent)
    }
  }

  private fun continueToApp() {
    // Switch to profile picture fragment if this fragment was started from the onboarding
    if (arguments?.getBoolean("EXTRA_START_FROM_ONBOARDING") == true) {
      // Switch to next fragment as long as the onboarding isn't finished
      if (!AppPreferences.getOnboardingFinished(mActivity)) {
        mActivity.showFragment(ProfilePictureFragment.newInstance(), false)
        return
      }
    }

    // Finish onboarding
    startActivity(Intent(mActivity, MainActivity::class.java))
    // Finishing removes this activity from the back stack, so Back from MainActivity does not
    // return to this screen.
    mActivity.finish()
  }

  /**
   * Ids that have no branch, including a null view, are ignored.
   */
  override fun onClick(v: View?) {
    // Process click events
    when (v?.id) {
      R.id.startDemoButton  -> {
        startDemo()
      }
      R.id.continueDemoButton  -> {
        continueToApp()
      }
      R.id.servicePartnerEmail -> {
        sendSupportEmail()
      }
    }
  }
}
