package de.alvenor.videoapp.global.searchFilters.views.rulerpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import de.alvenor.videoapp.R

import kotlin.math.roundToInt

/**
 * Horizontal ruler with one tick per value, a long tick every fifth value. Dragging moves the
 * ruler under its fixed centre; the value under the centre is the picked one. On release the
 * ruler snaps to that value and reports it.
 */
class RulerValuePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var minValue = 0
    private var maxValue = 100
    private var longIndicatorHeightRatio = 0.6f
    private var shortIndicatorHeightRatio = 0.4f

    private val tickSpacing = TICK_SPACING_DP * resources.displayMetrics.density

    /**
     * Distance in px the ruler is moved from the position where minValue sits under the centre.
     */
    private var offset = 0f
    private var lastTouchX = 0f
    private var lastReportedValue = minValue

    private var listener: RulerValuePickerListener? = null

    private val tickPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.deep_see_green)
        strokeWidth = TICK_WIDTH_DP * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
    }

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * The value under the centre.
     */
    val currentValue: Int
        get() = minValue + (offset / tickSpacing).roundToInt()

    /**
     * @param longHeightRatio height of the long ticks as a share of the view height
     * @param shortHeightRatio height of the short ticks as a share of the view height
     */
    fun setIndicatorHeight(longHeightRatio: Float, shortHeightRatio: Float) {
        longIndicatorHeightRatio = longHeightRatio
        shortIndicatorHeightRatio = shortHeightRatio
        invalidate()
    }

    fun setMinMaxValue(min: Int, max: Int) {
        minValue = min
        maxValue = max.coerceAtLeast(min)
        offset = offset.coerceIn(0f, maxOffset())
        invalidate()
    }

    fun setValuePickerListener(listener: RulerValuePickerListener?) {
        this.listener = listener
    }

    /**
     * Moves the ruler to value (kept within min..max) and reports it as settled.
     */
    fun selectValue(value: Int) {
        offset = (value.coerceIn(minValue, maxValue) - minValue) * tickSpacing
        invalidate()
        lastReportedValue = currentValue
        listener?.onValueChange(currentValue)
    }

    private fun maxOffset(): Float = (maxValue - minValue) * tickSpacing

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centreX = width / 2f
        for (value in minValue..maxValue) {
            val x = centreX + (value - minValue) * tickSpacing - offset
            if (x < 0f || x > width) continue
            val ratio = if (value % LONG_TICK_EVERY == 0) longIndicatorHeightRatio else shortIndicatorHeightRatio
            canvas.drawLine(x, 0f, x, height * ratio, tickPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                requestFocus()
                parent?.requestDisallowInterceptTouchEvent(true)
                lastTouchX = event.x
            }
            MotionEvent.ACTION_MOVE -> {
                offset = (offset - (event.x - lastTouchX)).coerceIn(0f, maxOffset())
                lastTouchX = event.x
                invalidate()
                if (currentValue != lastReportedValue) {
                    lastReportedValue = currentValue
                    listener?.onIntermediateValueChange(currentValue)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                selectValue(currentValue)
            }
        }
        return true
    }

    private companion object {
        const val TICK_SPACING_DP = 10f
        const val TICK_WIDTH_DP = 2f
        const val LONG_TICK_EVERY = 5
    }
}
