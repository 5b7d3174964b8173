/*
 * Dialog preference for the volume setting. Its dialog content is the volume layout, held in a
 * field and returned whenever the dialog layout is requested.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import at.gallavel.emerec.mobile.R;

/*
 * The preference for adjusting the volume.
 * */
public class VolumePreference extends DialogPreference {
    private int dialogLayout = R.layout.volume_preference;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogLayoutResource() {
        return dialogLayout;
    }
}
