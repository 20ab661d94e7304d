/*
 * Base view holder that blurs the content of the given ViewGroup into the given BlurView as soon
 * as the holder is created. It uses a RenderScript blur whose radius comes from a resource.
 */
package de.alvenor.videoapp.global.views.viewholders

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

open class BlurredViewHolder(
    itemView: View,
    blurView: BlurView,
    viewGroup: ViewGroup
) : RecyclerView.ViewHolder(itemView) {

    init {

        // The dimension is read as a raw float through TypedValue, with references resolved,
        // rather than converted to pixels.
        val radius = TypedValue().also {
            itemView.resources.getValue(R.dimen.blur_view_default_radius, it, true)
        }.float

        blurView.setupWith(viewGroup)
            .setBlurAlgorithm(RenderScriptBlur(itemView.context))
            .setBlurRadius(radius)
            .setHasFixedTransformationMatrix(false)
    }
}
