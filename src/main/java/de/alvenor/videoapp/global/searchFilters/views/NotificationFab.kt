package de.alvenor.videoapp.global.searchFilters.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.alvenor.videoapp.R

/**
 * Filter button with a badge in its top right corner that shows how many filters are set. A count
 * of 0 shows no badge.
 */
class NotificationFab @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.floatingActionButtonStyle
) : FloatingActionButton(context, attrs, defStyleAttr) {

    private var count: Int = 0

    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.rusty_red)
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.white)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    fun setCount(count: Int) {
        this.count = count
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (count <= 0) return

        val radius = minOf(width, height) / 6f
        val cx = width - radius
        val cy = radius
        canvas.drawCircle(cx, cy, radius, badgePaint)

        textPaint.textSize = radius * 1.3f
        // Centres the digits vertically on the badge.
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(if (count > MAX_SHOWN_COUNT) "$MAX_SHOWN_COUNT+" else count.toString(), cx, baseline, textPaint)
    }

    companion object {
        private const val MAX_SHOWN_COUNT = 9

        /**
         * Hides the button while the content scrolls down and shows it again when it scrolls up.
         * Works for a RecyclerView and for any other scrolling view (ScrollView, NestedScrollView).
         */
        @JvmStatic
        fun initFabInScrollableView(scrollableView: View?, fab: NotificationFab?) {
            if (scrollableView == null || fab == null) return
            if (scrollableView is RecyclerView) {
                scrollableView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        fab.onContentScrolled(dy)
                    }
                })
            } else {
                scrollableView.setOnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
                    fab.onContentScrolled(scrollY - oldScrollY)
                }
            }
        }
    }

    private fun onContentScrolled(dy: Int) {
        if (dy > 0 && visibility == View.VISIBLE) {
            hide()
        } else if (dy < 0 && visibility != View.VISIBLE) {
            show()
        }
    }
}
