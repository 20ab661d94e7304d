/*
 * Draws a square ring gauge: a faint full circle with a solid arc on top whose sweep follows
 * progress relative to max. XML attributes seed progress, color, min and max, and then two stroke
 * paints are built from the current color and stroke width. onMeasure makes the view square and
 * fits the drawing rectangle inside the stroke. onDraw turns progress into a sweep angle that
 * starts at the top. setAnimatedProgress drives the progress setter through an animator, so each
 * frame redraws.
 */
package de.alvenor.videoapp.trial_banner

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.annotation.ColorInt
import de.alvenor.videoapp.R
import kotlin.math.roundToInt

class CircularProgressBar(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * Nullable because the color setter also runs inside initView, before the paints exist; the
     * safe calls skip the paints at that point.
     */
    private var backgroundPaint: Paint? = null
    private var foregroundPaint: Paint? = null
    /**
     * Assigned in initView and sized in onMeasure; onDraw depends on both having run first.
     */
    private lateinit var rectF: RectF

    /**
     * Each assignment redraws, which is what lets the animator in setAnimatedProgress move the arc
     * frame by frame.
     */
    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    var min = 0

    // region init
    var strokeWidth = 4f
        set(value) {
            field = value
            backgroundPaint?.strokeWidth = field
            foregroundPaint?.strokeWidth = strokeWidth
            invalidate()
            requestLayout()
        }

    var max = 100

    private val startingAngle = -90 // moves angle drawing to the top

    var color = Color.DKGRAY
        set(value) {
            field = value
            // The ring behind the arc keeps the same hue at 30% of the color's alpha.
            backgroundPaint?.color = makeColorTransparent(field, .3f)
            foregroundPaint?.color = color
            invalidate()
            requestLayout()
        }

    init {
        initView(context, attrs)
    }


    private fun initView(context: Context, attrs: AttributeSet) {
        rectF = RectF()

        // obtain custom values defined in xml layout
        context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.CircleProgressBar,
                0, 0
        ).apply {
            try {
                progress = getFloat(R.styleable.CircleProgressBar_progress, progress)
                color = getInt(R.styleable.CircleProgressBar_progressColor, color)
                min = getInt(R.styleable.CircleProgressBar_min, min)
                max = getInt(R.styleable.CircleProgressBar_max, max)
            } finally {
                recycle()
            }
        }

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = makeColorTransparent(this@CircularProgressBar.color, .3f)
            style = Paint.Style.STROKE
            strokeWidth = this@CircularProgressBar.strokeWidth
        }

        foregroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeCap = Paint.Cap.ROUND
            color = this@CircularProgressBar.color
            style = Paint.Style.STROKE
            strokeWidth = this@CircularProgressBar.strokeWidth
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawOval(rectF, backgroundPaint!!)

        // Sweep in degrees: progress 25 with max 100 gives 90, a quarter turn clockwise from the
        // top.
        val angle = 360 * progress / max
        canvas.drawArc(rectF, startingAngle.toFloat(), angle, false, foregroundPaint!!)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        // The smaller side wins so the view is square, e.g. 200x150 is measured as 150x150.
        val min = Math.min(width, height)
        setMeasuredDimension(min, min)

        // Insets by half the stroke so the stroke stays inside the bounds: a stroke of 6 on a 150
        // square gives a rectangle from 3 to 147.
        rectF.set(
                0f + strokeWidth / 2,
                0f + strokeWidth / 2,
                min - strokeWidth / 2,
                min - strokeWidth / 2
        )
    }

    /**
     * Scales only the alpha channel, e.g. opaque 255 times .3 is 76.5, which rounds to 77.
     */
    private fun makeColorTransparent(color: Int, factor: Float): Int {
        @ColorInt val colorWithAlpha = Color.argb(
                (Color.alpha(color) * factor).roundToInt(),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        )
        return colorWithAlpha
    }

    /**
     * Used to set progress with animation
     * @param progress target progress value
     */
    fun setAnimatedProgress(progress: Float) {
        // The animator finds the progress setter by name, starts from the current value and eases
        // toward the target over 1.5 seconds.
        val progressAnimator = ObjectAnimator.ofFloat(this, "progress", progress)
        progressAnimator.duration = 1500
        progressAnimator.interpolator = DecelerateInterpolator()
        progressAnimator.start()
    }
}
