/*
 * Draws one black, 5-pixel, round-capped line from the bottom-start corner to the top-end corner
 * inside the padding; updateColor swaps the paint colour and redraws.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class DiagonalLineView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = 5f
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insetting by half the stroke keeps the thick line and its caps inside the padded area;
        // with width 100 and no padding the line runs from x 2.5 to 97.5.
        val halfStrokeWidth = paint.strokeWidth / 2
        canvas.drawLine(
            paddingStart + halfStrokeWidth,
            height - paddingBottom - halfStrokeWidth,
            width - paddingEnd - halfStrokeWidth,
            paddingTop + halfStrokeWidth,
            paint
        )
    }

    fun updateColor(color: Int) {
        paint.color = color
        invalidate()
    }
}
