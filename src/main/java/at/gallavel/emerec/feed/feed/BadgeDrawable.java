/*
 * Draws a count badge, a filled circle with a number centred in it, and draws nothing while the
 * count is zero. setCount turns the count into text and triggers a redraw only when the text
 * changes. setBounds works out the circle radius and text size from the current bounds.
 * onStateChange swaps the text and circle colors from the two ColorStateLists when the drawable
 * state changes, and alpha and color filters are ignored.
 */
package at.gallavel.emerec.feed.feed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Objects;

public final class BadgeDrawable extends Drawable {
    /**
     * Text color source, resolved once in the constructor and again on each state change when it
     * is stateful.
     */
    private final ColorStateList textColors;
    private final ColorStateList backgroundColors;
    private final Paint textPaint = new Paint();
    private final Paint circlePaint = new Paint();
    private final Rect textBounds = new Rect();
    /**
     * Stays empty until setCount gets a nonzero count, and draw skips both the circle and the text
     * while it is empty.
     */
    private String text;
    private int count;
    /**
     * Half the shorter side of the bounds, set in setBounds and stays 0 until bounds are set.
     */
    private float radius;

    public BadgeDrawable(ColorStateList textColors, ColorStateList backgroundColors) {
        super();
        this.textColors = textColors;
        this.backgroundColors = backgroundColors;
        this.textPaint.setAntiAlias(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setColor(textColors.getColorForState(this.getState(), textColors.getDefaultColor()));
        this.circlePaint.setColor(backgroundColors.getColorForState(this.getState(), backgroundColors.getDefaultColor()));
        this.text = "";
    }

    private void setText(String value) {
        // Objects.equals tolerates null and means setting the same text again does not invalidate.
        if (!Objects.equals(value, this.text)) {
            this.text = value;
            this.invalidateSelf();
        }

    }

    /**
     * Returns true only when colors is stateful and resolves, for state, to a different color than
     * paint holds now. A non-stateful list keeps the color set in the constructor.
     */
    private boolean updateColor(ColorStateList colors, int[] state, Paint paint) {
        if (!colors.isStateful()) {
            return false;
        } else {
            int originalColor = paint.getColor();
            int newColor = colors.getColorForState(state, colors.getDefaultColor());
            if (newColor == originalColor) {
                return false;
            } else {
                paint.setColor(newColor);
                return true;
            }
        }
    }

    /**
     * Zero becomes empty text, which hides the badge; for example 5 becomes "5" and 0 becomes "".
     */
    public final void setCount(int count) {
        if (count != this.count) {
            this.count = count;
            this.setText(count == 0 ? "" : String.valueOf(count));
        }

    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!(this.text.length() == 0)) {
            canvas.drawCircle(this.getBounds().exactCenterX(), this.getBounds().exactCenterY(), this.radius, this.circlePaint);
            String label = this.text;
            float centerX = this.getBounds().exactCenterX();
            float centerY = this.getBounds().exactCenterY();
            // shift the baseline so the text is vertically centered
            float textOffset = (this.textPaint.descent() + this.textPaint.ascent()) / 2.0F;
            canvas.drawText(label, centerX, centerY - textOffset, this.textPaint);
        }

    }

    @Override
    public boolean isStateful() {
        return this.textColors.isStateful() || this.backgroundColors.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean wasInvalidated = false;
        // The non-short-circuit | makes both paints update even when the first one already
        // changed.
        wasInvalidated = wasInvalidated | this.updateColor(this.textColors, state, this.textPaint);
        wasInvalidated = wasInvalidated | this.updateColor(this.backgroundColors, state, this.circlePaint);
        // A true result makes the framework redraw with the new paint colors.
        return super.onStateChange(state) | wasInvalidated;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        Rect bounds = this.getBounds();
        // Example: 40x30 bounds give radius 15, and padding is then 15/√2 ≈ 10.6.
        this.radius = (float) Math.min(bounds.width(), bounds.height()) / 2.0F;
        float padding = this.radius / (float) Math.sqrt(2.0D);
        // A provisional size of 0.9 × padding is set only so the font metrics below can be
        // measured.
        this.textPaint.setTextSize((float) 0.9D * padding);
        float textHeight = -this.textPaint.getFontMetrics().top + this.textPaint.getFontMetrics().bottom;
        // padding * (1 + textHeight / padding) equals padding + textHeight, so the final size is
        // the padding plus the measured height at the provisional size.
        this.textPaint.setTextSize(padding * ((float) 1 + textHeight / padding));
        this.textPaint.getTextBounds("0", 0, 1, this.textBounds);
    }
}
