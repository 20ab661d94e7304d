/*
 * Adds spacing around RecyclerView items. In a grid of two or more columns, outer edges get the
 * full space and inner gaps get half of it. Middle columns get three quarters on each side. In a
 * single-column list, only the gaps between items are spaced.
 */
package de.alvenor.videoapp.global.decorations

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import kotlin.math.roundToInt

class VerticalListDecoration(
    context: Context
) : RecyclerView.ItemDecoration() {

    private val space = context.resources.getDimensionPixelSize(R.dimen.videos_list_item_space)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val itemPosition = parent.getChildAdapterPosition(view)
        // Any layout manager other than GridLayoutManager yields 0, which falls through to the
        // list branch below.
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 0

        if (spanCount > 1) {
            // The integer division already gives the index of the last row, so the rounding
            // changes nothing. For 7 items in 3 columns, (7 - 1) / 3 = 2, so item 6 lies in row 2.
            // If all items fit in one row, row 0 matches the first branch before this one.
            val rowCount =
                ((parent.adapter!!.itemCount - 1) / spanCount).toDouble().roundToInt()
            val rowIndex = itemPosition / spanCount

            // The span index gives the column even when earlier items span several columns, where
            // position modulo spanCount would be wrong. The cast holds because only
            // GridLayoutManager reaches this branch.
            val columnIndex = (view.layoutParams as GridLayoutManager.LayoutParams).spanIndex

            when (rowIndex) {
                0 -> {
                    // first row
                    outRect.top = space
                    outRect.bottom = space / 2
                }
                rowCount -> {
                    // last row
                    outRect.top = space / 2
                    outRect.bottom = space
                }
                else -> {
                    outRect.top = space / 2
                    outRect.bottom = space / 2
                }
            }
            when (columnIndex) {
                0 -> {
                    // first column of a row
                    outRect.left = space
                    outRect.right = space / 2
                }
                spanCount - 1 -> {
                    // last column of a row
                    outRect.left = space / 2
                    outRect.right = space
                }
                else -> {
                    // With space 16, each side gets 8 + 4 = 12. With space 10, each side gets 5 +
                    // 2 = 7, because of integer division.
                    outRect.left = (space / 2) + (space / 4)
                    outRect.right = (space / 2) + (space / 4)
                }
            }
        } else {
            // Items get no left or right offset here, and the list's outer top and bottom edges
            // stay flush.
            when (itemPosition) {
                0 -> {
                    // first row
                    outRect.top = 0
                    outRect.bottom = space / 2
                }
                state.itemCount - 1 -> {
                    // last row
                    outRect.top = space / 2
                    outRect.bottom = 0
                }
                else -> {
                    outRect.top = space / 2
                    outRect.bottom = space / 2
                }
            }
        }
    }
}
