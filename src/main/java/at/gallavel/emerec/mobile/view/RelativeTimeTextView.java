/*
 * Text view showing how far a stored target time lies from now, in words at minute resolution.
 * While the view is attached to a window, a TIME_TICK receiver registered with its context
 * re-renders the text each minute through the static onTimeTick. setTargetTime re-renders only
 * when the value changes, and a target of 0 clears the text.
 */
package at.gallavel.emerec.mobile.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * <p>
 * A textview that displays times in a relative format, e.g. '15 mins ago'.
 *
 * Due to limited resolution this view must be updated once per minute
 * by the receiver of the ACTION_TIME_TICK intent.
 */
public final class RelativeTimeTextView extends AppCompatTextView {

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------
    /**
     * The target time in ms
     */
    private long targetTime;

    /**
     * A receiver for android.intent.action.TIME_TICK
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Routes through the static method with the enclosing view, so ticks and outside
            // callers share one refresh path.
            onTimeTick(RelativeTimeTextView.this);
        }
    };


    // ---------------------------------------------------------------------------------------------
    // Constructor(s)
    // ---------------------------------------------------------------------------------------------

    public RelativeTimeTextView(@NonNull final Context context) {
        this(context, null);
    }

    public RelativeTimeTextView(@NonNull final Context context,
                                @Nullable final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelativeTimeTextView(@NonNull final Context context,
                                @Nullable final AttributeSet attrs,
                                final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    // ---------------------------------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------------------------------

    private final void updateText() {

        // Zero is also the field's default. A new view therefore keeps whatever text it was given
        // until setTargetTime receives a non-zero value, and setTargetTime(0) on a fresh view does
        // not clear that text.
        if (targetTime == 0) {
            setText(null);

        } else {
            // Compares against the current clock on each call. With minute resolution, a target
            // 900000 ms before now renders as a 15-minute span in the past, and a future target
            // renders as a span ahead.
            final CharSequence relativeTimeSpan = DateUtils.getRelativeTimeSpanString(targetTime,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS);

            setText(relativeTimeSpan);
        }
    }


    // ---------------------------------------------------------------------------------------------
    // View Overrides
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // TIME_TICK reaches only receivers registered at runtime, so registration is tied to
        // attachment. The text is not refreshed here, so after a long detach it can lag until the
        // next tick, up to a minute later.
        getContext().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Balances the registration made on attach. Unregistering a receiver that was never
        // registered throws.
        getContext().unregisterReceiver(timeTickReceiver);
    }


    // ---------------------------------------------------------------------------------------------
    // Public
    // ---------------------------------------------------------------------------------------------

    public final long getTargetTime() {
        return targetTime;
    }

    public final void setTargetTime(long value) {

        // Setting the same value again does not refresh stale text; onTimeTick does.
        if (targetTime != value) {
            targetTime = value;
            updateText();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Static Members / Methods
    // ---------------------------------------------------------------------------------------------

    /**
     * This method is called every minute by the receiver of android.intent.action.TIME_TICK.
     *
     * @param view  This view
     */
    public final static void onTimeTick(@NonNull final RelativeTimeTextView view) {
        view.updateText();
    }
}
