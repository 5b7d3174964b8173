/*
 * Dialog preference whose dialog content is the volume layout, the same one VolumePreference uses;
 * apart from that it keeps the base behaviour.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import at.gallavel.emerec.mobile.R;

public class VolumeFeedPreference extends DialogPreference {
    private int dialogLayout = R.layout.volume_preference;

    public VolumeFeedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getDialogLayoutResource() {
        return dialogLayout;
    }
}
