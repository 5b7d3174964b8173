/*
 * Dialog for a preference that picks the map style with radio buttons. Each selection writes the
 * style to AppPreferences and updates the summary immediately, rather than waiting for the dialog
 * to close. When the view is built, the button matching the stored style is checked. onStart hides
 * the negative button and relabels the positive one as close, so there is no cancel that could
 * undo a choice.
 */
package at.gallavel.emerec.mobile.preferences

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat

import at.gallavel.emerec.mobile.R
import at.gallavel.emerec.mobile.navigation.AppPreferences

class MapStyleDialogFragment : PreferenceDialogFragmentCompat() {


  override fun onCreateDialogView(context: Context): View {
    val view = super.onCreateDialogView(context)!!

    val themeRadioGroup = view.findViewById<RadioGroup>(R.id.map_style_radioGroup)
    val currentTheme = AppPreferences.getMapStyle(context)

    // A null or unrecognised stored style leaves every button unchecked.
    if (currentTheme != null) {
      when (currentTheme) {
        "map_style_device" -> view.findViewById<RadioButton>(R.id.device_theme).isChecked = true
        "map_style_light"  -> view.findViewById<RadioButton>(R.id.light_theme).isChecked = true
        "map_style_dark"   -> view.findViewById<RadioButton>(R.id.dark_theme).isChecked = true
      }
    }

    themeRadioGroup.setOnCheckedChangeListener { radioGroup, _ ->
      when (radioGroup.checkedRadioButtonId) {
        R.id.dark_theme  -> {
          AppPreferences.setMapStyle(context, "map_style_dark")
          preference.setSummary(R.string.map_style_dark)
        }
        R.id.light_theme -> {
          AppPreferences.setMapStyle(context, "map_style_light")
          preference.setSummary(R.string.map_style_light)
        }
        else -> {
          AppPreferences.setMapStyle(context, "map_style_device")
          preference.setSummary(R.string.map_style_device)
        }
      }
    }

    return view
  }

  /**
   * The choice is already saved in the listener, so nothing is left to do on close.
   */
  override fun onDialogClosed(positiveResult: Boolean) {
    // Do nothing
  }

  override fun onStart() {
    super.onStart()

    // The dialog is null before it has been created, so the buttons are changed only when it
    // exists.
    val dialog = dialog as AlertDialog?
    if (dialog != null) {
      val positiveButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
      positiveButton.visibility = View.GONE
      val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
      button.setText(R.string.close_label)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  companion object {

    fun newInstance(key: String?): MapStyleDialogFragment {
      val fragment = MapStyleDialogFragment()
      val b = Bundle()
      // PreferenceDialogFragmentCompat reads the preference key from this argument name to find
      // its preference.
      b.putString("key", key)
      fragment.arguments = b
      return fragment
    }
  }

}
