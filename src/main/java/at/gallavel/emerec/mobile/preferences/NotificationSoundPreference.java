package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import at.gallavel.emerec.mobile.R;

/*
 * A preference for picking the notification sound.
 * */
public class NotificationSoundPreference extends DialogPreference {
    private int dialogLayout = R.layout.notification_sound_preference;

    /**
     *
     * @param context the context
     * @param attrs the preferences attributes
     */
    public NotificationSoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always returns the fixed sound-picker layout, so a dialog layout attribute set in the
     * preference XML has no effect.
     */
    @Override
    public int getDialogLayoutResource() {
        return dialogLayout;
    }
}
