/*
 * A FrameLayout that ignores the height it is offered and sizes itself from its width at a fixed
 * ratio. Both the width and the derived height are passed to the parent as exact specs, so
 * children are laid out in a box whose height is 9/16 of its width.
 */
package at.gallavel.emerec.feed.feed.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoFrameLayout extends FrameLayout {

    private static final float sourceWidth = 9;
    private static final float sourceHeight = 16;

    public VideoFrameLayout(final Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is width times 9/16; for example a width of 1080 gives 607.5, which truncates to
        // 607.
        int height = (int) (width * (sourceWidth / sourceHeight));

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public VideoFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

}
