/*
 * Shows a NumberPicker from 1 to 10 that starts at value. On OK the picked count goes to the
 * preference's change listener, and value follows it only if the listener accepts.
 */
package at.gallavel.emerec.mobile.preferences

import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import androidx.preference.PreferenceDialogFragmentCompat
import at.gallavel.emerec.mobile.R

/**
 * Dialog of NumberPickerPreference: picks a count from 1 to 10 and hands it to the preference's
 * change listener.
 */
class NumberPickerPreferenceFragment : PreferenceDialogFragmentCompat() {

    /**
     * The count shown when the caller does not set one before the dialog view is bound.
     */
    var value: Int = 2
    private lateinit var picker: NumberPicker

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        picker = view.findViewById(R.id.numberPicker)
        picker.minValue = 1
        picker.maxValue = 10
        picker.value = value
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // If the listener rejects the count, value keeps its old number.
        if (positiveResult && preference.callChangeListener(picker.value)) {
            value = picker.value
        }
    }

    companion object {
        fun newInstance(key: String?): NumberPickerPreferenceFragment {
            val fragment = NumberPickerPreferenceFragment()
            fragment.arguments = Bundle().apply { putString(ARG_KEY, key) }
            return fragment
        }
    }
}
