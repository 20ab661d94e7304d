package de.alvenor.videoapp.global.searchFilters.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that shows its image inside the largest circle that fits its bounds, with an
 * optional ring of a given colour and width around it.
 */
class CircularImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val clipPath = Path()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 0f
    }

    fun setBorderColor(color: Int) {
        borderPaint.color = color
        invalidate()
    }

    /**
     * Width of the ring in pixels; 0 draws no ring.
     */
    fun setBorderWidth(width: Float) {
        borderPaint.strokeWidth = width
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        clipPath.addCircle(w / 2f, h / 2f, minOf(w, h) / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        val saveCount = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(saveCount)
        if (borderPaint.strokeWidth > 0f) {
            // The stroke is centred on the path, so the circle shrinks by half the width to keep
            // the ring inside the bounds.
            val radius = minOf(width, height) / 2f - borderPaint.strokeWidth / 2f
            canvas.drawCircle(width / 2f, height / 2f, radius, borderPaint)
        }
    }
}
