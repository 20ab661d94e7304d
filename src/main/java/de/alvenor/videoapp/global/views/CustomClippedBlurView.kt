/*
 * Clips everything its children draw to a circle of 12 dp radius anchored at the top-left corner,
 * so only a 24 dp disc shows; at density 2 that is a 48 px disc. The path is built once from
 * display density and does not follow later size changes.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.FrameLayout

class CustomClippedBlurView : FrameLayout {

    private var clipPath: Path? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        clipPath = Path()
        val radius = 12f * resources.displayMetrics.density
        clipPath?.addCircle(radius, radius, radius, Path.Direction.CCW)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Save and restore keep the clip from affecting anything drawn after the children.
        canvas.save()
        clipPath?.let { canvas.clipPath(it) }
        super.dispatchDraw(canvas)
        canvas.restore()
    }
}
