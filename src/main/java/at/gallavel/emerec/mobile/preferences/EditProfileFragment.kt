/*
 * Shows the signed-in user's profile inside SettingsActivity and lets them change the photo, name
 * or password. onCreateView first binds the name, email and image URL cached in AppPreferences,
 * then fetchProfile loads the account from the API, writes email and image URL back to the cache
 * and rebinds. Tapping the photo opens a bottom sheet for camera capture or a document picker; the
 * result comes back through onActivityResult, is previewed by showSelectedImage and then uploaded,
 * and a successful upload calls fetchProfile again. onAttach must run before the other methods,
 * because they all use the activity field it sets.
 */
package at.gallavel.emerec.mobile.preferences

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.ViewIds
import at.gallavel.emerec.mobile.model2.AccountDataResponse
import at.gallavel.emerec.mobile.navigation.AppUtils
import at.gallavel.emerec.mobile.navigation.MediaCapture
import at.gallavel.emerec.mobile.navigation.AppPreferences
import at.gallavel.emerec.mobile.navigation.AppConfig
import at.gallavel.emerec.mobile.navigation.UriRequestBody
import at.gallavel.emerec.mobile.onboarding.SignInProvider
import at.gallavel.emerec.mobile.rest.EmerecApi
import at.gallavel.emerec.mobile.rest.RetrofitFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import okhttp3.MediaType
import retrofit2.Retrofit
import rx.Single
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Implements View.OnClickListener so that one onClick handles the five views registered in
 * onCreateView.
 */
class EditProfileFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach by a cast, so attaching this fragment to any host other than
     * SettingsActivity throws ClassCastException.
     */
    private lateinit var activity: SettingsActivity
    private lateinit var loadingOverlay: RelativeLayout
    private lateinit var errorOverlay: RelativeLayout
    private lateinit var profileImage: ImageView
    private lateinit var nameTextView: TextView
    private lateinit var emailTextView: TextView
    /**
     * Stays null until a fetch succeeds; onClick then falls back to empty names for
     * ChangeNameFragment.
     */
    private var account: AccountDataResponse? = null
    private lateinit var mediaCapture: MediaCapture
    /**
     * Holds the value returned by mediaCapture.captureImage; it is written to saved state so the
     * request-code-1 branch of onActivityResult can still read it after the fragment is recreated.
     */
    private var currentMediaPath: String = ""

    private val REQUEST_CODE_GALLERY = 2;
    private val REQUEST_CAMERA_PERMISSIONS = 10

    /**
     * Sends the image at imagePath to the account API and shows the loading overlay until the call
     * ends; on any failure only the overlay is hidden, and the preview set by showSelectedImage
     * stays.
     */
    private fun uploadProfileImage(imagePath: String) {
        loadingOverlay.visibility = View.VISIBLE
        val apiUrl: String = AppConfig.getAccountUrl(activity)
        val retrofit: Retrofit = RetrofitFactory.instance.createRetrofit(activity, apiUrl)
        val api: EmerecApi = retrofit.create(EmerecApi::class.java)
        val uri = Uri.parse(imagePath)
        // A URI without a path component is not uploaded; the overlay is cleared here because no
        // subscriber will clear it.
        if (uri == null || uri.path.isNullOrEmpty()) {
            loadingOverlay.visibility = View.GONE
            return
        }

        val mediaType: MediaType? = MediaType.parse("application/octet-stream")
        val updateImage: Single<Void>?
        val contentResolver: ContentResolver = activity.contentResolver
        // The body is built from the parsed URI and the activity's content resolver, so file and
        // content URIs from either source are passed on unchanged.
        updateImage = api.updateImage(UriRequestBody(mediaType, contentResolver, uri))
        // The request runs on the IO scheduler and calls back on the main thread; isAdded guards
        // both callbacks because the reply can arrive after the fragment is detached, when its
        // views should no longer be touched.
        updateImage?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(object : SingleSubscriber<Void>() {
                    override fun onSuccess(result: Void?) {
                        if (isAdded) {
                            loadingOverlay.visibility = View.GONE
                            fetchProfile()
                        }
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        if (isAdded) {
                            loadingOverlay.visibility = View.GONE
                        }
                    }
                })
    }

    /**
     * Asks the system document UI for one openable image; the chosen URI arrives in
     * onActivityResult under REQUEST_CODE_GALLERY.
     */
    private fun startDocumentPicker() {
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    /**
     * Name and email are always replaced, but the image is loaded only for a non-empty URL, so an
     * empty URL leaves whatever picture is already shown.
     */
    private fun bindProfile(name: String, email: String, imageUrl: String) {
        nameTextView.text = name
        emailTextView.text = email

        if (imageUrl.isNotEmpty()) {
            val builder: LazyHeaders.Builder = LazyHeaders.Builder()
            // Glide requests the image with the stored token as a bearer Authorization header.
            builder.addHeader("Authorization", "Bearer " + AppPreferences.getAuthToken(context))
            val headers: LazyHeaders = builder.build()
            val glideUrl = GlideUrl(imageUrl, headers)
            val req = Glide.with(activity)
                    .load(glideUrl)
            req.into(profileImage)
        }
    }

    /**
     * Reuses a generic two-option sheet layout and relabels both options as camera and gallery.
     */
    private fun showAttachmentSheet() {
        val inflater: LayoutInflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.sheet_feed_attachment_sel, null)
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(layout)

        val cameraBtn = layout.findViewById<TextView>(R.id.firstSelection)
        val galleryBtn = layout.findViewById<TextView>(R.id.secondSelection)

        cameraBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_photo_camera_grey_36dp, 0, 0)
        cameraBtn.setText(R.string.feed_attach_camera_photo)
        galleryBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_gallery_gray_36dp, 0, 0)
        galleryBtn.setText(R.string.feed_attach_gallery_photo)

        cameraBtn.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // With the camera permission already granted, capture starts at once; otherwise
                // the capture starts later from onRequestPermissionsResult. The sheet is dismissed
                // in both cases.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    currentMediaPath = mediaCapture.captureImage()
                } else {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSIONS)
                }
                dialog.dismiss()
            }
        })

        galleryBtn.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                startDocumentPicker()
                dialog.dismiss()
            }
        })

        // Open the sheet fully expanded
        dialog.setOnShowListener {
            val d = dialog as BottomSheetDialog
            val bottomSheet: View? = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (bottomSheet != null) {
                val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from<View>(bottomSheet)
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }
        dialog.show()
    }

    /**
     * Called from onCreateView, after a successful upload and from the retry button; each call
     * shows the loading overlay and either clears both overlays or swaps to the error overlay.
     */
    private fun fetchProfile() {
        loadingOverlay.visibility = View.VISIBLE
        val apiUrl = AppConfig.getAccountUrl(activity)
        val retrofit: Retrofit = RetrofitFactory.instance.createRetrofit(activity, apiUrl)
        val api: EmerecApi = retrofit.create(EmerecApi::class.java)
        api.accountData
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : SingleSubscriber<AccountDataResponse>() {
                    override fun onSuccess(acc: AccountDataResponse?) {
                        if (isAdded) {
                            errorOverlay.visibility = View.GONE
                            loadingOverlay.visibility = View.GONE
                            account = acc

                            if (acc != null) {
                                // Only the image URL and email are written to the cache here; the
                                // names shown by onCreateView come from the forename and last-name
                                // entries in AppPreferences, which this method does not update.
                                AppPreferences.setProfileImage(activity, acc.imageUrl)
                                AppPreferences.setEmail(activity, acc.email)
                                // Forename and surname are joined with one space, e.g. "Ann" and
                                // "Lee" become "Ann Lee".
                                bindProfile(acc.forename + " " + acc.surname, acc.email, acc.imageUrl)
                            }
                        }
                    }

                    override fun onError(t: Throwable) {
                        t.printStackTrace()
                        if (isAdded) {
                            loadingOverlay.visibility = View.GONE
                            errorOverlay.visibility = View.VISIBLE
                        }
                    }
                })
    }

    /**
     * Shows the picked image from its local URI before the upload finishes, so the user sees it at
     * once; fetchProfile later rebinds from the server URL.
     */
    private fun showSelectedImage(imagePath: String) {
        val imageView: CircleImageView = requireView().findViewById(ViewIds.profileImage)
        Glide.with(activity).load(imagePath).into(imageView)
        uploadProfileImage(imagePath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                val imagePath = Uri.fromFile(File(currentMediaPath)).toString()
                showSelectedImage(imagePath)
            }
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            // The picker's result URI is carried in data.data, so a missing Intent is skipped.
            if (resultCode == Activity.RESULT_OK && data != null) {
                showSelectedImage(data.data.toString())
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.activity = context as SettingsActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state the field keeps its initial value.
        currentMediaPath = savedInstanceState?.getString("currentMediaPath") ?: currentMediaPath
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentMediaPath", currentMediaPath)
    }

    override fun onClick(v: View?) {
        val id: Int? = v?.id
        // The photo and the change-photo button both open the attachment sheet.
        if (id == R.id.profileImage || id == R.id.changeProfileImageBtn) {
            showAttachmentSheet()
        } else if (id == R.id.nameLayout) {
            val firstName = account?.forename ?: ""
            val lastName = account?.surname ?: ""
            // Passes the last fetched names so the name editor opens pre-filled.
            activity.showFragment(ChangeNameFragment.factory.newInstance(firstName, lastName))
        } else if (id == R.id.pwLayout) {
            activity.showFragment(ChangePasswordFragment.newInstance())
        } else if (id == R.id.retryButton) {
            fetchProfile()
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // View references are stored in lateinit fields here, so fetchProfile and bindProfile must
        // not run before this method.
        val v: View = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        val actionBar: ActionBar? = activity.supportActionBar
        actionBar?.setTitle(R.string.pref_profile_title)

        loadingOverlay = v.findViewById(ViewIds.loadingOverlay)
        errorOverlay = v.findViewById(ViewIds.errorOverlay)
        profileImage = v.findViewById(ViewIds.profileImage)
        nameTextView = v.findViewById(ViewIds.profileEditName)
        emailTextView = v.findViewById(ViewIds.profileEmail)
        // MediaCapture gets both the activity and this fragment.
        mediaCapture = MediaCapture(activity, this)

        val accountType = AppPreferences.getAccountType(activity)
        // valueOf throws IllegalArgumentException if the stored account type matches no
        // SignInProvider constant. The password row and its separator are shown only for EMAIL
        // accounts.
        if (SignInProvider.valueOf(accountType) == SignInProvider.EMAIL) {
            v.findViewById<LinearLayout>(ViewIds.pwLayout).visibility = View.VISIBLE
            v.findViewById<View>(ViewIds.separator).visibility = View.VISIBLE
        } else {
            v.findViewById<LinearLayout>(ViewIds.pwLayout).visibility = View.GONE
            v.findViewById<View>(ViewIds.separator).visibility = View.GONE
        }

        v.findViewById<CircleImageView>(ViewIds.profileImage).setOnClickListener(this)
        v.findViewById<TextView>(ViewIds.changeProfileImageBtn).setOnClickListener(this)
        v.findViewById<LinearLayout>(ViewIds.nameLayout).setOnClickListener(this)
        v.findViewById<LinearLayout>(ViewIds.pwLayout).setOnClickListener(this)
        v.findViewById<Button>(ViewIds.retryButton).setOnClickListener(this)

        // Cached values are shown right away so the screen is filled while the network fetch below
        // runs.
        val fn = AppPreferences.getForename(activity) + " " + AppPreferences.getLastName(activity)
        val mail = AppPreferences.getEmail(activity)
        val imgUrl = AppPreferences.getProfileImage(activity)
        bindProfile(fn, mail, imgUrl)

        fetchProfile()

        return v
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The capture starts only for this request code with the first result granted; an empty
        // result array, a denial or any other request code shows the permission snackbar instead.
        if (requestCode == REQUEST_CAMERA_PERMISSIONS && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            currentMediaPath = mediaCapture.captureImage()
        } else {
            val view: Int = ViewIds.editProfileRootLayout
            val layout: RelativeLayout = requireView().findViewById(view)
            AppUtils.showMultilineSnackbar(layout, this.getString(R.string.camera_permission_snackbar_text))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads everything it needs from AppPreferences and the
         * API.
         */
        fun newInstance(): EditProfileFragment {
            return EditProfileFragment()
        }
    }
}
