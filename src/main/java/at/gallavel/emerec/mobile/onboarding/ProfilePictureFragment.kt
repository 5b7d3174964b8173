/*
 * Onboarding screen that shows the user's name, email and organisation from stored preferences and
 * lets them set a profile picture. When the view is created it fetches account data: a server
 * picture is loaded with a bearer header, and otherwise a stored provider image URL is downloaded
 * to a file on a background thread and uploaded. Tapping the picture opens a bottom sheet offering
 * camera capture (after a permission check) or a gallery pick; the result arrives in
 * onActivityResult, is displayed and uploaded while the host activity's loading overlay is
 * visible. currentMediaPath carries the camera output path across that round trip and survives
 * recreation through instance state.
 */
package at.gallavel.emerec.mobile.onboarding

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.model2.AccountDataResponse
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.MediaCapture
import at.gallavel.emerec.mobile.navigation.UriRequestBody
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory

import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File

import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ProfilePictureFragment: Fragment(), View.OnClickListener {

    /**
     * Set in onAttach by casting the context, so the host must be an OnboardingActivity or
     * attaching throws ClassCastException.
     */
    private lateinit var activity: OnboardingActivity
    private lateinit var profileImage: ImageView
    private lateinit var loadingOverlay: RelativeLayout
    private lateinit var mediaCapture: MediaCapture
    /**
     * Holds the path returned by captureImage until the camera result comes back; empty until a
     * capture starts.
     */
    private var currentMediaPath: String = ""
    private val galleryRequestCode = 2
    private val permissionRequestCode = 10

    companion object {
        fun newInstance(imageUrl: String = ""): ProfilePictureFragment {
            val fragment = ProfilePictureFragment()
            val args = Bundle()
            args.putString("EXTRA_IMAGE_URL", imageUrl)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the path only when the key was saved, so a fresh fragment keeps the empty
        // default.
        savedInstanceState?.getString("EXTRA_MEDIA_PATH")?.let { currentMediaPath = it }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("EXTRA_MEDIA_PATH", currentMediaPath)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as OnboardingActivity
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.fragment_profile, container, false)
        profileImage = layout.findViewById(ViewIds.profileImage)
        // Looked up on the activity rather than on this layout, so the overlay must exist in the
        // activity's view hierarchy.
        loadingOverlay = activity.findViewById(ViewIds.login_loading_overlay)
        // Created before any click can reach showAttachmentSheet or onRequestPermissionsResult,
        // both of which call captureImage on it.
        mediaCapture = MediaCapture(activity, this)

        layout.findViewById<Button>(ViewIds.finishOnboardingButton).setOnClickListener(this)
        layout.findViewById<CircleImageView>(ViewIds.profileImage).setOnClickListener(this)

        val profileName = layout.findViewById<TextView>(ViewIds.profileName)
        profileName.text = "${AppPreferences.getForename(activity)} ${AppPreferences.getLastName(activity)}"

        val profileEmail = layout.findViewById<TextView>(ViewIds.profileEmail)
        profileEmail.text = AppPreferences.getEmail(activity)

        val profileHeadline = layout.findViewById<TextView>(ViewIds.profileHeadline)
        // Html.fromHtml renders any markup in the formatted congratulation string instead of
        // showing it as text.
        profileHeadline.text = Html.fromHtml(getString(R.string.fragment_profile_congrats, AppPreferences.getForename(activity)))

        val profileSubLine = layout.findViewById<TextView>(ViewIds.profileSubLine)
        profileSubLine.text = getString(R.string.fragment_profile_congrats_sub_line, AppPreferences.getOrgName(activity))
        // Runs each time the view is created, so returning to this fragment fetches the account
        // data again.
        fetchProfile()
        return layout
    }

    private fun fetchProfile() {
        val retrofit = RetrofitFactory.instance.createRetrofit(activity, AppConfig.getAccountUrl(activity))
        val service = retrofit.create(EmerecApi::class.java)
        service.getAccountData()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : SingleSubscriber<AccountDataResponse?>() {
                override fun onSuccess(value: AccountDataResponse?) {
                    // The response can arrive after the fragment is detached; without the isAdded
                    // check the image would load into a stale view.
                    if (isAdded && value != null) {
                        if (value.hasProfilePicture && value.imageUrl.isNotEmpty()) {
                            // The server URL is saved to preferences before the image is loaded.
                            AppPreferences.setProfileImage(activity, value.imageUrl)
                            val imageUrl = value.imageUrl
                            // Glide would otherwise request the URL without credentials; the
                            // Authorization header carries the stored token as a bearer token.
                            val glideUrl = GlideUrl(imageUrl, LazyHeaders.Builder()
                                .addHeader("Authorization", "Bearer ${AppPreferences.getAuthToken(context)}")
                                .build())
                            Glide.with(activity).load(glideUrl).into(profileImage)
                        } else {
                            // No usable server picture, so the provider image stored in
                            // preferences is shown and uploaded instead.
                            loadProfileImage()
                        }
                    }
                }

                override fun onError(error: Throwable) {
                    // Failures are only logged, leaving whatever image the layout shows by
                    // default.
                    error.printStackTrace()
                }
            })
    }

    private fun showAttachmentSheet() {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.sheet_feed_attachment_sel,null)
        val fragmentDialog = BottomSheetDialog(activity)
        fragmentDialog.setContentView(view)
        val firstSelection = view.findViewById<TextView>(R.id.firstSelection)
        val secondSelection = view.findViewById<TextView>(R.id.secondSelection)
        // The drawable goes in the top slot, placing the icon above the option text.
        firstSelection.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_photo_camera_grey_36dp, 0, 0)
        firstSelection.setText(R.string.feed_attach_camera_photo)
        secondSelection.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_gallery_gray_36dp, 0, 0)
        secondSelection.setText(R.string.feed_attach_gallery_photo)
        firstSelection.setOnClickListener {
            // With permission already granted the capture starts at once; otherwise the request
            // result resumes it in onRequestPermissionsResult. The sheet is dismissed in both
            // cases.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                currentMediaPath = mediaCapture.captureImage()
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), permissionRequestCode)
            }
            fragmentDialog.dismiss()
        }
        secondSelection.setOnClickListener {
            openImagePicker()
            fragmentDialog.dismiss()
        }
        // Forces the sheet fully open when shown, so both options are visible without dragging.
        fragmentDialog.setOnShowListener(BottomSheetShowListener(fragmentDialog))
        fragmentDialog.show()
    }

    private class BottomSheetShowListener constructor(private val dialog: BottomSheetDialog): DialogInterface.OnShowListener {
        override fun onShow(di: DialogInterface) {
            // design_bottom_sheet is the Material library's container id inside a
            // BottomSheetDialog; the null check skips expansion if it is absent.
            val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun loadProfileImage() {
        val url = AppPreferences.getProfileImageProvider(activity)
        // An empty stored URL means there is nothing to show or upload.
        if (url.isNotEmpty()) {
            Glide.with(activity).load(url).into(profileImage)

            // Download the stored image to a local file and upload it as the profile picture
            Thread {
                try {
                    // submit().get() blocks until the download finishes, which is why this runs on
                    // a separate thread; uploadFile is therefore entered off the main thread.
                    val file = Glide.with(activity)
                        .asFile()
                        .load(url)
                        .submit()
                        .get()

                    val localUri = Uri.fromFile(file)
                    // The cached file is passed on as a file URI string, which uploadFile parses
                    // again.
                    uploadFile(localUri.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.finishOnboardingButton -> activity.showFragment(PositionSharingFragment.newInstance(), false)
            R.id.profileImage -> showAttachmentSheet()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On request code 1 the image is read from the path saved when the capture started, not
        // from the intent data.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val uri = Uri.fromFile(File(currentMediaPath))
            displayImage(uri.toString())
        } else if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            // The gallery picker returns the chosen image as a URI in the result intent.
            displayImage(data.data.toString())
        }
    }

    private fun displayImage(imageUrl: String) {
        // requireView throws if the view has already been destroyed when the result arrives.
        Glide.with(activity).load(imageUrl).into(requireView().findViewById<CircleImageView>(ViewIds.profileImage))
        uploadFile(imageUrl)
    }

    private fun uploadFile(filePath: String) {
        // Posted to the UI thread because loadProfileImage calls this method from a background
        // thread.
        activity.runOnUiThread {
            loadingOverlay.visibility = View.VISIBLE
        }

        val retrofit = RetrofitFactory.instance.createRetrofit(activity, AppConfig.getAccountUrl(activity))
        val emerecApi = retrofit.create(EmerecApi::class.java)

        val uri = Uri.parse(filePath)
        // A URI that parses with no path sends nothing and just hides the overlay, so it never
        // stays visible.
        if (!uri.path.isNullOrEmpty()) {
            // The body reads the URI through the content resolver, so both file URIs from the
            // camera or cache and content URIs from the picker can be streamed as raw octet-stream
            // data.
            emerecApi.updateImage(UriRequestBody(okhttp3.MediaType.parse("application/octet-stream"), activity.contentResolver, Uri.parse(filePath)))
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<Void?>() {
                    override fun onSuccess(value: Void?) {
                        // The overlay is hidden on success and on error alike, ending the loading
                        // state either way.
                        hideLoadingOverlay()
                    }

                    override fun onError(error: Throwable) {
                        error.printStackTrace()
                        hideLoadingOverlay()
                    }
                })
        } else {
            hideLoadingOverlay()
        }
    }

    private fun hideLoadingOverlay() {
        // Posted to the UI thread because callers may run on any thread.
        activity.runOnUiThread {
            loadingOverlay.visibility = View.GONE
        }
    }

    private fun openImagePicker() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_OPEN_DOCUMENT
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(intent, galleryRequestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // grantResults can be empty if the request was interrupted; only the first entry is
        // checked because only the camera permission is requested. Any other outcome shows the
        // snackbar instead of capturing.
        if (requestCode == permissionRequestCode && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            currentMediaPath = mediaCapture.captureImage()
        } else {
            val profileRootLayout = requireView().findViewById<RelativeLayout>(ViewIds.profileRootLayout)
            AppUtils.showMultilineSnackbar(profileRootLayout, getString(R.string.camera_permission_snackbar_text))
        }
    }
}
