/*
 * Creates an AttendanceViewModel for whatever class is asked, passing the application context so
 * the view model holds no Activity.
 */
package at.gallavel.emerec.feed.attendance

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AttendanceViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AttendanceViewModel(context.applicationContext) as T
}
