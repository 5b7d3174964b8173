// Stand-in for the FancyShowCaseView library (me.toptas.fancyshowcase).
package me.toptas.fancyshowcase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import me.toptas.fancyshowcase.listener.DismissListener;
import me.toptas.fancyshowcase.listener.OnViewInflateListener;

/**
 * A dimmed layer over the whole activity with a clear hole around the focused view and a title or
 * a custom view. A touch anywhere dismisses it.
 */
@SuppressLint("ViewConstructor")
public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final Builder options;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF focusRect;
    Runnable onHidden;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        options = builder;
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setWillNotDraw(false);
        setOnClickListener(v -> hide());
    }

    /** Shows the view after the builder's delay. */
    public void show() {
        new Handler(Looper.getMainLooper()).postDelayed(this::attach, options.delay);
    }

    public void hide() {
        if (getParent() == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        if (options.dismissListener != null) {
            // The id handed to the listener is always null here, where the library passes the
            // showcase's id.
            options.dismissListener.onDismiss(null);
        }
        if (onHidden != null) {
            onHidden.run();
        }
    }

    private void attach() {
        if (activity.isFinishing()) {
            return;
        }
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        float density = getResources().getDisplayMetrics().density;
        View focus = options.focusView;
        if (focus != null) {
            int[] location = new int[2];
            focus.getLocationInWindow(location);
            float padding = 8 * density;
            focusRect = new RectF(location[0] - padding, location[1] - padding,
                    location[0] + focus.getWidth() + padding, location[1] + focus.getHeight() + padding);
        }
        if (options.customViewRes != 0) {
            View view = LayoutInflater.from(activity).inflate(options.customViewRes, this, false);
            addView(view);
            if (options.inflateListener != null) {
                options.inflateListener.onViewInflated(view);
            }
        } else if (options.title != null) {
            TextView title = new TextView(activity);
            if (options.titleStyle != 0) {
                TextViewCompat.setTextAppearance(title, options.titleStyle);
            }
            title.setText(options.title);
            title.setGravity(options.titleGravity);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                    options.titleGravity);
            if (options.autoTextPosition && focusRect != null) {
                // Below the focus when it lies in the upper half of the screen, else above it.
                int rootHeight = root.getHeight();
                if (focusRect.centerY() < rootHeight / 2f) {
                    params.gravity = Gravity.TOP;
                    params.topMargin = (int) focusRect.bottom;
                } else {
                    params.gravity = Gravity.BOTTOM;
                    params.bottomMargin = rootHeight - (int) focusRect.top;
                }
            }
            addView(title, params);
        }
        root.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // The dimming colour is fixed here, where the library lets the builder set it.
        canvas.drawColor(0xDD335075);
        if (focusRect != null) {
            if (options.focusShape == FocusShape.ROUNDED_RECTANGLE) {
                float radius = 8 * getResources().getDisplayMetrics().density;
                canvas.drawRoundRect(focusRect, radius, radius, clearPaint);
            } else {
                float radius = (float) Math.hypot(focusRect.width(), focusRect.height()) / 2;
                canvas.drawCircle(focusRect.centerX(), focusRect.centerY(), radius, clearPaint);
            }
        }
        canvas.restoreToCount(layer);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private int titleStyle;
        private int titleGravity = Gravity.CENTER;
        private View focusView;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private int customViewRes;
        private OnViewInflateListener inflateListener;
        private int delay;
        private boolean autoTextPosition;
        private DismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleStyle(int style, int titleGravity) {
            this.titleStyle = style;
            this.titleGravity = titleGravity;
            return this;
        }

        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        public Builder focusShape(FocusShape focusShape) {
            this.focusShape = focusShape;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            this.customViewRes = layoutResource;
            this.inflateListener = listener;
            return this;
        }

        /** Milliseconds between show() and the view appearing. */
        public Builder delay(int delayInMillis) {
            this.delay = delayInMillis;
            return this;
        }

        /** Places the title above or below the focused view, where there is room. */
        public Builder enableAutoTextPosition() {
            this.autoTextPosition = true;
            return this;
        }

        public Builder dismissListener(DismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
