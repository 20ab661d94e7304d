package de.alvenor.videoapp.global.views

import android.content.Context
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.graphics.drawable.toBitmap

/**
 * A rating bar whose star drawables may be vector drawables: each layer of the progress drawable
 * is drawn as one star repeated numStars times, and the progress layers are cut at the rating.
 */
class SvgRatingBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = androidx.appcompat.R.attr.ratingBarStyle
) : AppCompatRatingBar(context, attrs, defStyleAttr) {

    private var starWidth = 0

    init {
        (progressDrawable as? LayerDrawable)?.let { progressDrawable = tileStars(it) }
    }

    private fun tileStars(layers: LayerDrawable): LayerDrawable {
        val tiled = Array<Drawable>(layers.numberOfLayers) { index ->
            val layer = layers.getDrawable(index)
            // A clip layer draws nothing at level 0, so its star is taken from inside it.
            val star = (layer as? ClipDrawable)?.drawable ?: layer
            // A layer without a size of its own (a colour, say) stays as it is.
            if (star.intrinsicWidth <= 0 || star.intrinsicHeight <= 0) return@Array layer
            starWidth = maxOf(starWidth, star.intrinsicWidth)
            val tile = BitmapDrawable(resources, star.toBitmap()).apply {
                setTileModeX(Shader.TileMode.REPEAT)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            val id = layers.getId(index)
            if (id == android.R.id.progress || id == android.R.id.secondaryProgress) {
                ClipDrawable(tile, Gravity.START, ClipDrawable.HORIZONTAL)
            } else {
                tile
            }
        }
        return LayerDrawable(tiled).apply {
            for (index in tiled.indices) setId(index, layers.getId(index))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (starWidth > 0) {
            val width = resolveSizeAndState(starWidth * numStars + paddingLeft + paddingRight, widthMeasureSpec, 0)
            setMeasuredDimension(width, measuredHeight)
        }
    }
}
