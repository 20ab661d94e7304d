package de.telbenor.text.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.Spanned
import android.text.style.LeadingMarginSpan

/**
 * A bullet of the given radius in front of the paragraph's first line, then gapWidth pixels of
 * space before the text; all lines of the paragraph are indented alike.
 */
class ImprovedBulletSpan(private val bulletRadius: Int, private val gapWidth: Int) : LeadingMarginSpan {

    override fun getLeadingMargin(first: Boolean): Int = 2 * bulletRadius + gapWidth

    override fun drawLeadingMargin(
        canvas: Canvas, paint: Paint, x: Int, dir: Int,
        top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int,
        first: Boolean, layout: Layout?
    ) {
        // Only the first line of the span gets the bullet.
        if ((text as Spanned).getSpanStart(this) != start) return

        val style = paint.style
        paint.style = Paint.Style.FILL
        // Centred between the ascent and the descent of the line's text.
        val centerY = baseline + (paint.ascent() + paint.descent()) / 2f
        canvas.drawCircle(x + dir * bulletRadius.toFloat(), centerY, bulletRadius.toFloat(), paint)
        paint.style = style
    }
}
