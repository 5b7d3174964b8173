/*
 * Stateless helpers shared across screens: unit conversion, input validation, keyboard and
 * snackbar handling, connectivity and service checks, and image request headers. Several methods
 * read or write session values through AppPreferences, so getOrCreateUniqueId, updateSessionState
 * and buildAuthorizedGlideUrl depend on what other code stored there. clearLocalData and
 * deleteCachedFile remove local data and report no failure to the caller.
 */
package at.gallavel.emerec.mobile.navigation

import android.app.Activity
import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.database.DatabaseHelper

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.facebook.FacebookSdk
import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

object AppUtils {
    /**
     * Converts a dp value to pixels
     * @param dp value in dp
     * @param context current view context
     * @return value in px
     */
    fun dpToPx(dp: Float, context: Context): Float {
        // Multiplies by the screen density, so 16 dp at density 2.0 gives 32 px.
        val density = context.resources.displayMetrics.density
        return dp * density
    }

    /**
     * Shifts the bit at index down to position 0 and masks it off, so byteValue 6 (binary 110)
     * gives 1 for index 1 and 0 for index 0.
     */
    fun getBit(byteValue: Int, index: Int): Int {
        return byteValue shr index and 1
    }

    /**
     * Function to hide soft keyboard
     * @param activity current activity
     */
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = activity.currentFocus
        val inputMethodService = InputMethodManager.RESULT_UNCHANGED_SHOWN
        // When no view has focus, a new View built on the activity stands in, so the call never
        // dereferences a null focus.
        imm.hideSoftInputFromWindow((currentFocus ?: View(activity)).windowToken, inputMethodService)
    }

    /**
     * Function to check if network is available
     * @param context current view context
     * @return true if network available
     */
    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // Returns false both when there is no active network and when one exists but is not yet
        // connected.
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * Function to check if service is active
     * @param context current view context
     * @param serviceClassName service name
     * @return true if service is running
     */
    fun isServiceRunning(context: Context, serviceClassName: String): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Integer.MAX_VALUE asks for the full list, and a match needs the exact fully qualified
        // class name.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Check if given email address is valid
     * @param target email string
     * @return true if email is valid
     */
    fun isValidEmail(target: String?): Boolean {
        return if (target == null) {
            false
        } else {
            // Null and empty input are rejected before the platform email pattern is matched
            // against the whole string.
            !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }

    /**
     * Function to check password validity based on regEx
     * Password needs to be at least 8 chars long and include one lower case letter,
     * one upper case letter as well as one digit.
     * @param password password string
     * @return true if password is valid
     */
    fun isValidPassword(password: String?): Boolean {
        return if (password == null) {
            false
        } else {
            val pattern: Pattern
            val matcher: Matcher
            // The lookaheads require a digit, a lowercase and an uppercase letter anywhere, and
            // .{8,} requires at least 8 characters: "Abcdefg1" passes, while "abcdefg1" fails for
            // lack of an uppercase letter. The pattern is compiled again on every call.
            val regex = "^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z]).{8,}$"
            pattern = Pattern.compile(regex)
            matcher = pattern.matcher(password)
            matcher.matches()
        }
    }

    /**
     * Shows a long snackbar on the secondary colour. When no text is given, it falls back to the
     * generic request error text, and any text beyond two lines is cut.
     */
    fun showSnackbar(context: Context, view: View, text: String = context.getString(R.string.default_request_error_text)) {
        val snackBar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
        val snackBarColor = context.resources.getColor(R.color.secondaryColor)
        snackBar.view.setBackgroundColor(snackBarColor)
        val textView = snackBar.view.findViewById<TextView>(R.id.snackbar_text) as TextView
        textView.maxLines = 2

        snackBar.show()
    }

    /**
     * Works like showSnackbar but keeps the default background and allows up to three lines.
     */
    fun showMultilineSnackbar(view: View, text: String) {
        val snackBar = Snackbar.make(view, text, Snackbar.LENGTH_LONG)
        val textView = snackBar.view.findViewById<TextView>(R.id.snackbar_text) as TextView
        textView.maxLines = 3
        snackBar.show()
    }

    fun buildAuthorizedGlideUrl(context: Context, imagePath: String): GlideUrl {
        // The auth token is read when this is called, so a URL built before a token change keeps
        // the old header.
        val headers = LazyHeaders.Builder()
                .addHeader("Authorization", "Bearer " + AppPreferences.getAuthToken(context))
                .build()
        return GlideUrl(imagePath, headers)
    }

    fun getOrCreateUniqueId(context: Context): String {
        var id: String? = AppPreferences.getDeviceId(context)
        // A null or empty stored id triggers a new random UUID. The UUID is saved, so later calls
        // return the same value.
        if (id == null || id == "") {
            id = UUID.randomUUID().toString()
            AppPreferences.setDeviceId(context, id)
        }
        return id
    }

    fun updateSessionState(context: Context, openInvitations: Int, firehallId: Int, isDemoOrganisation: Boolean) {
        // A firehallId of 0 sets the no-fire-station flag and clears the demo flag whatever
        // isDemoOrganisation says.
        if (firehallId == 0) {
            AppPreferences.setDemoOrg(context, false)
            AppPreferences.setNoFirestation(context, true)
        } else {
            AppPreferences.setNoFirestation(context, false)
            AppPreferences.setDemoOrg(context, isDemoOrganisation)
        }
        // The open-invitation flag is set when there is no station, or when firehallId is 1 in a
        // demo org. It is cleared when the count is 0 or less. Any other positive count leaves it
        // unchanged, so openInvitations 2 with firehallId 5 keeps whatever value was stored.
        if (openInvitations > 0 && firehallId == 0) {
            AppPreferences.setOpenInvitation(context, true)
        } else if (firehallId == 1 && AppPreferences.getDemoOrg(context) == true && openInvitations > 0) {
            AppPreferences.setOpenInvitation(context, true)
        } else if (openInvitations <= 0) {
            AppPreferences.setOpenInvitation(context, false)
        }
        // The raw count is stored through the Facebook SDK's application context, not the context
        // passed in.
        AppPreferences.setOpenInvitations(FacebookSdk.getApplicationContext(), openInvitations)
    }

    fun getAppVersion(context: Context): String {
        // Formats the result as versionName(versionCode), for example "1.4(27)". An empty string
        // is returned if the package lookup fails.
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pInfo.versionName}(${pInfo.versionCode})"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            ""
        }
    }

    fun deleteCachedFile(imageUrl: String?) {
        // Only strings containing the app's package name are touched, and null input does nothing.
        if (imageUrl != null && imageUrl.contains("at.gallavel.emerec.mobile")) {
            var uri = imageUrl
            if (uri.contains(ContentResolver.SCHEME_FILE)) {
                val parsedUri = Uri.parse(imageUrl)
                uri = parsedUri.path!!
            }
            val file = File(uri)
            // The result of delete is ignored, so a failed delete is silent.
            if (file.exists()) file.delete()
        }
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the maker when the model already starts with it. Maker "Google" and
        // model "Pixel 5" give "Google Pixel 5", while model "Samsung X" with maker "Samsung"
        // gives "Samsung X". The prefix test is case-sensitive.
        return if (model.startsWith(manufacturer)) {
            model.capitalize()
        } else {
            manufacturer.capitalize() + " " + model
        }
    }

    fun clearLocalData(context: Context) {
        try {
            val dbHelper = DatabaseHelper.getInstance(context)
            val database = dbHelper.writableDatabase

            // A null where clause deletes every row of each table, and the tables themselves
            // remain.
            database.delete("map_object", null, null)
            database.delete("token_table", null, null)
            database.delete("contact", null, null)

            // The database and the helper are both closed after the deletes. Any exception,
            // including one from getInstance, is swallowed, so callers cannot tell whether the
            // tables were cleared.
            database.close()
            dbHelper.close()
        } catch (e: Exception) {
        }
    }
}
