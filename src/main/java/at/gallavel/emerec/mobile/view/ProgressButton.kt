/*
 * A button with a loading state, in which the label is scaled to zero width, clicks are refused
 * and the theme's indeterminate progress drawable is drawn centred instead. Setting loading shows
 * or hides the spinner. Starting its animation is deferred through animationPending until the next
 * onDraw, and visibility changes stop or restart it. onLayout sizes the spinner and onDraw centres
 * it, while the drawable callback and verifyDrawable let the spinner's own invalidations redraw
 * the button.
 */
package at.gallavel.emerec.mobile.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.withTranslation
import kotlin.math.min

class ProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private val spinner: Drawable
    /**
     * Set when an Animatable spinner should start. onDraw starts it and clears the flag, so the
     * animation begins only after the spinner is drawn.
     */
    private var animationPending = false

    /**
     * Acts only on a real change, so setting the same value twice does not restart the spinner.
     */
    var loading = false
        set(value) {
            if (value != field) {
                field = value
                updateLoadingState()
                invalidate()
            }
        }

    init {
        val value = TypedValue()
        // Resolves the theme's progress bar style, then the indeterminate drawable within that
        // style. The !! throws if that drawable cannot be loaded.
        context.theme.resolveAttribute(android.R.attr.progressBarStyle, value, true)
        ContextThemeWrapper(context, value.resourceId).theme.resolveAttribute(android.R.attr.indeterminateDrawable, value, true)
        // mutate keeps the tint and state set below from reaching other users of the same
        // drawable.
        spinner = ContextCompat.getDrawable(context, value.resourceId)!!.mutate()
        spinner.callback = this
        DrawableCompat.setTintList(spinner, textColors)
        if (spinner.isStateful) {
            spinner.state = drawableState
        }
    }

    private fun startSpinner() {
        // Starts only while loading and visible both as a view and in its window. Otherwise
        // onVisibilityAggregated starts it later.
        if (loading && visibility == View.VISIBLE && windowVisibility == View.VISIBLE) {
            if (spinner is Animatable) {
                animationPending = true
            }

            postInvalidate()
        }
    }

    private fun stopSpinner() {
        if (spinner is Animatable) {
            (spinner as Animatable).stop()
            animationPending = false
        }

        postInvalidate()
    }

    private fun updateLoadingState() {
        textScaleX = if (loading) 0f else 1f
        spinner.setVisible(loading, true)
        if (loading) {
            startSpinner()
        } else {
            stopSpinner()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        spinner.setVisible(loading, false)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        spinner.setVisible(false, false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (loading) {
            // Centres the square in the whole view. Example: a 24-pixel spinner in a 200x40 button
            // is offset by (88, 8).
            val saveX = (width - spinner.bounds.width()) / 2f
            val saveY = (height - spinner.bounds.height()) / 2f

            canvas.withTranslation(saveX, saveY) {
                spinner.draw(canvas)
            }
        }

        if (loading) {
            if (animationPending) {
                if (spinner is Animatable) {
                    (spinner as Animatable).start()
                    animationPending = false
                }
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The spinner is a square no larger than its intrinsic size or the padded content area.
        // Example: a 48x48 drawable in a 200x40 button with 8 padding on each side gives min(48,
        // 184) = 48 and min(48, 24) = 24, so the square is 24x24.
        val maxWidth = min(spinner.intrinsicWidth, width - paddingLeft - paddingEnd)
        val maxHeight = min(spinner.intrinsicHeight, height - paddingTop - paddingBottom)
        val drawSize = min(maxHeight, maxWidth)

        spinner.setBounds(0, 0, drawSize, drawSize)
    }

    private var lastVisible = false
    /**
     * lastVisible filters repeated callbacks, so the spinner is started or stopped only when
     * visibility actually changes.
     */
    override fun onVisibilityAggregated(visible: Boolean) {
        super.onVisibilityAggregated(visible)

        if (visible != lastVisible) {
            lastVisible = visible

            if (loading) {
                if (visible) {
                    startSpinner()
                } else {
                    stopSpinner()
                }
            }

            spinner.setVisible(loading && visible, false)
        }
    }

    override fun performClick(): Boolean {
        // While loading, clicks are swallowed and report false.
        return if (loading) {
            false
        } else super.performClick()

    }

    override fun setTextColor(colors: ColorStateList?) {
        super.setTextColor(colors)

        // Called from the super constructor before the spinner is set
        if (spinner != null) {
            DrawableCompat.setTintList(spinner, colors)
        }
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        return who == spinner || super.verifyDrawable(who)
    }
}
