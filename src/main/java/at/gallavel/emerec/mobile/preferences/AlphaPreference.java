/*
 * Preference that applies a caller-chosen alpha to its row view each time the row is bound, so a
 * settings entry can be shown faded.
 */
package at.gallavel.emerec.mobile.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/*
 * Extends the regular preference to make it support transparency.
 * */
public class AlphaPreference extends Preference {
    /**
     * Starts fully opaque. A value set later takes effect only when the row is next bound, because
     * setAlpha just stores it.
     */
    private Float alpha = 1.0f;

    public void setAlpha(Float a) {alpha = a;}

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        holder.itemView.setAlpha(alpha);
        super.onBindViewHolder(holder);
    }

    public AlphaPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AlphaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaPreference(Context context) {
        super(context);
    }
}
