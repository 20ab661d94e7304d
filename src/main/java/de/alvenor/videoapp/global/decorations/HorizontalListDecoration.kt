package de.alvenor.videoapp.global.decorations

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R

/**
 * Spaces the cells of a horizontal list: every cell gets the space on its left, the last one on
 * its right too, so the row starts and ends with the same margin the cells keep between them.
 */
class HorizontalListDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val space: Int =
        context
            .resources
            .getDimensionPixelSize(R.dimen.horizontal_list_item_space)

    override fun getItemOffsets(
        outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)

        outRect.left = space
        outRect.right = if (position == state.itemCount - 1) space else 0
    }
}
