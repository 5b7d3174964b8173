/*
 * Dialog preference that uses the repetition layout as its dialog content and reads its XML
 * default value as an integer.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import at.gallavel.emerec.mobile.R;

public class NumberPickerPreference extends DialogPreference {
    private int dialogLayout = R.layout.operation_announcer_repetition_title;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogLayoutResource() {
        return dialogLayout;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an int and falls back to 2 when the attribute at that index
        // holds no value.
        return a.getInt(index, 2);
    }
}
