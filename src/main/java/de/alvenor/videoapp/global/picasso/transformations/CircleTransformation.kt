package de.alvenor.videoapp.global.picasso.transformations

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

/**
 * Crops the loaded image to the centred square and masks it to a circle; the corners are
 * transparent.
 */
class CircleTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val x = (source.width - size) / 2f
        val y = (source.height - size) / 2f

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(Matrix().apply { setTranslate(-x, -y) })
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }

        val radius = size / 2f
        Canvas(output).drawCircle(radius, radius, radius, paint)

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle()
        return output
    }

    override fun key(): String = "circle"
}
