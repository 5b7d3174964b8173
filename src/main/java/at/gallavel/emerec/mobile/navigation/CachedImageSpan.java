/*
 * Draws an inline image in text. It is measured from a drawable cached through a weak reference
 * and shifted upward by half the font descent when drawn.
 */
package at.gallavel.emerec.mobile.navigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public final class CachedImageSpan extends ImageSpan {
    private WeakReference<Drawable> cachedDrawable;

    public CachedImageSpan(Drawable b, Context context) {
        super(b);
    }

    /**
     * Returns the cached drawable while the weak reference still holds it; otherwise it fetches
     * getDrawable again and caches that.
     */
    private final Drawable resolveDrawable() {
        WeakReference<Drawable> cachedRef = this.cachedDrawable;
        Drawable d = cachedRef != null ? cachedRef.get() : null;
        if (d == null) {
            d = getDrawable();
            this.cachedDrawable = new WeakReference<>(d);
        }
        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Example: bottom 100, drawable bounds bottom 40 and descent 10 give a y offset of 100 -
        // 40 - 5 = 55; descent / 2 is integer division.
        canvas.translate(x, (float) (bottom - b.getBounds().bottom) - (paint.getFontMetricsInt().descent / 2));
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = resolveDrawable();
        Rect rect = d.getBounds();
        // Copies the paint's font metrics so the line keeps text height rather than image height;
        // the returned width is the bounds' right edge.
        if (fm != null) {
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            fm.ascent = pfm.ascent;
            fm.descent = pfm.descent;
            fm.top = pfm.top;
            fm.bottom = pfm.bottom;
        }
        return rect.right;
    }
}
