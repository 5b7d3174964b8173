/*
 * Draws a map scale bar in the view's bottom-right corner: an imperial tick and label above a
 * horizontal bar, and a metric tick and label below it. The caller supplies xMetersPerInch, the
 * ground distance one screen inch covers, and the screen's horizontal dpi converts each rounded
 * distance back to pixels. Each unit's distance is rounded to a 1, 2 or 5 step so that the ticks
 * mark round values. The bar runs from the leftmost tick to the right margin.
 */
package at.gallavel.emerec.mobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ScaleBarView extends View {

    private float dotsPerInch;

    /**
     * Must be set to a positive value before drawing; at the default 0, the divisions in onDraw
     * give non-finite positions.
     */
    private float xMetersPerInch;

    /**
     * rightMargin and strokeWidth are raw pixels, not scaled by density, unlike the text size.
     */
    private float rightMargin = 20;

    private float textBaseY = 0;

    private float strokeWidth = 2;

    private Paint textPaint;
    private Rect metersTextBounds;
    private Rect milesTextBounds;

    private Rect sampleTextBounds;
    private float textSize = 10;

    private Paint linePaint;

    public ScaleBarView(Context context) {
        super(context);
        init();
    }

    private void init() {
        textPaint = new Paint();
        metersTextBounds = new Rect();
        milesTextBounds = new Rect();
        sampleTextBounds = new Rect();
        linePaint = new Paint();

        dotsPerInch = getResources().getDisplayMetrics().xdpi;

        textSize = 10 * getResources().getDisplayMetrics().density;

        textPaint.setShadowLayer(1, 1, 1, Color.WHITE);

        textPaint.setTextSize(textSize);
    }

    public ScaleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private float computeFeetLength() {
        // Beyond one mile (1609.344 m) per inch, feet are dropped and -1 signals the switch to
        // miles.
        if (xMetersPerInch > 1609.344) {
            return -1f;
        }

        // Example: 350 m per inch is about 1148 ft, which rounds to 1000 ft, drawn 1000 × 0.3048 /
        // 350 ≈ 0.87 inch left of the margin.
        return roundToNiceValue(xMetersPerInch * 3.28084f);
    }

    private float computeMetersLength() {
        // Above 1000 m the value is rounded in kilometres and scaled back: 3500 m per inch gives
        // 3.5, then 2, so 2000 m, shown as "2.0 km".
        float xBar = roundToNiceValue(xMetersPerInch > 1000 ? xMetersPerInch / 1000 : xMetersPerInch);
        return xMetersPerInch > 1000 ? xBar * 1000 : xBar;
    }

    private float computeMilesLength() {
        return roundToNiceValue(xMetersPerInch / 1609.344f);
    }

    private float roundToNiceValue(float x) {

        // Returns the largest step among 1, 2, 5 … 500, 1000 that is not above x, so for x of at
        // least 1 a bar spans at most one inch. Values below 1 still give 1, and anything from
        // 1000 up gives 1000.
        if (x < 2) {
            return 1;

        } else if (x < 5) {
            return 2;

        } else if (x < 10) {
            return 5;

        } else if (x < 20) {
            return 10;

        } else if (x < 50) {
            return 20;

        } else if (x < 100) {
            return 50;

        } else if (x < 200) {
            return 100;

        } else if (x < 500) {
            return 200;

        } else if (x < 1000) {
            return 500;
        }

        return 1000;
    }

    private String getMetersText() {
        float v = computeMetersLength();
        if (v > 1000) {
            return v / 1000 + " km";

        } else {
            return v + " m";
        }
    }

    private String getMilesText() {
        float v = computeFeetLength();
        // Miles are used only when feet were dropped: 5000 m per inch gives about 3.1 mi, rounded
        // to 2.0 mi.
        if (v < 0) {
            return computeMilesLength() + " mi";
        } else {
            return v + " ft";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The sample text has both an ascender and a descender, giving a full line height for
        // spacing whatever the labels contain.
        textPaint.getTextBounds("1y", 0, 2, sampleTextBounds);

        // measure miles label
        String milesText = getMilesText();

        textPaint.getTextBounds(milesText, 0, milesText.length(), milesTextBounds);
        int milesHeight = milesTextBounds.height();

        // measure meters label
        String metersText = getMetersText();
        textPaint.getTextBounds(metersText, 0, metersText.length(), metersTextBounds);

        int offsetY = (int) (sampleTextBounds.height() / 5.0d);

        // The bar sits 25 px plus two line heights above the bottom, leaving room for the metric
        // label beneath it.
        textBaseY = getHeight() - 25 - (sampleTextBounds.height() * 2);

        float feetLength = computeFeetLength();
        // x1 and x2 are the left ends of the imperial and metric lengths, measured back from the
        // right margin. With feetLength at -1, this first x1 lands right of the margin and is
        // replaced below.
        float x1 = getWidth() - (feetLength * 0.3048f) / xMetersPerInch * dotsPerInch - rightMargin;

        float meterLength = computeMetersLength();
        float x2 = getWidth() - (meterLength) / xMetersPerInch * dotsPerInch - rightMargin;

        if (feetLength < 0) {
            x1 = getWidth() - (computeMilesLength() * 1609.344f) / xMetersPerInch * dotsPerInch - rightMargin;
        }

        // draw tick of feet
        canvas.drawRect(x1, textBaseY - milesHeight - strokeWidth - offsetY,
                x1 + strokeWidth, textBaseY, linePaint);

        // draw tick of meters
        canvas.drawRect(x2, textBaseY,
                x2 + strokeWidth, textBaseY + sampleTextBounds.height() + strokeWidth + offsetY, linePaint);

        // draw bar
        if (x1 > x2) {
            // The bar starts at whichever tick lies further left, so it covers both lengths.
            canvas.drawRect(x2, textBaseY,
                    getWidth() - rightMargin, textBaseY + strokeWidth, linePaint);

        } else {
            canvas.drawRect(x1, textBaseY,
                    getWidth() - rightMargin, textBaseY + strokeWidth, linePaint);
        }

        // draw label of feet
        canvas.drawText(milesText, getWidth() - milesTextBounds.width() - rightMargin,
                textBaseY - offsetY, textPaint);

        // draw label of meters
        canvas.drawText(metersText, getWidth() - metersTextBounds.width() - rightMargin,
                textBaseY + sampleTextBounds.height() + strokeWidth + offsetY, textPaint);
    }

    /**
     * Does not invalidate the view; the new scale appears on the next draw.
     */
    public void setxMetersPerInch(float xMetersPerInch) {
        this.xMetersPerInch = xMetersPerInch;
    }
}
