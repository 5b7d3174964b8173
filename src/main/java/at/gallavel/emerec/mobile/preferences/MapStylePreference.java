/*
 * Dialog preference whose dialog content is the map style layout. The layout is fixed in the
 * constructor and returned by getDialogLayoutResource whenever the dialog is built.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import at.gallavel.emerec.mobile.R;

public final class MapStylePreference extends DialogPreference {
    private final int dialogLayout;

    public MapStylePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.dialogLayout = R.layout.dialog_preference_map_style;
    }

    @Override
    public int getDialogLayoutResource() {
        return dialogLayout;
    }
}
