/*
 * Adds spacing around RecyclerView items, all derived from one dimension resource. For a grid with
 * more than one span, the top and bottom offsets depend on the item's row and the left and right
 * offsets on its span index. For any other layout, including a one-span grid, only the top and
 * bottom offsets are set, from the item's position in the list.
 */
package de.alvenor.videoapp.global.decorations

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R

/**
 * class for decorating the videos by adding space around the list cells.
 *
 */
class VideoListItemDecoration(context: Context, private val shouldReduceLeftPadding: Boolean = false) :
    RecyclerView.ItemDecoration() {
    /**
     * Read once in pixels; the halves and quarters below use integer division, so an odd value
     * loses a pixel.
     */
    private val space: Int =
        context
            .resources
            .getDimensionPixelSize(R.dimen.videos_list_item_space)

    override fun getItemOffsets(
        outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)

        val layoutManager = parent.layoutManager
        val gridLayoutManager = if (layoutManager is GridLayoutManager) layoutManager else null
        // Non-grid managers give 0, which sends them to the list branch, as does a grid with a
        // single span.
        val count = gridLayoutManager?.spanCount ?: 0

        // Grid layout with more than one column
        if (count > 1) {
            // Example: 7 items in 3 spans give lineCount (7-1)/3 = 2, so rows 0 to 2.
            // position/count assumes each item fills exactly one span.
            val itemCount = parent.adapter!!.itemCount

            // calculating the index of the last row, not column
            val lineCount = (itemCount - 1) / count

            // adjusting the position to the row
            val lineNumber = position / count

            // Position within a row
            val spanPos = (view.layoutParams as GridLayoutManager.LayoutParams).spanIndex

            // In a one-row grid lineCount is 0, so this first-row case wins and the bottom stays
            // space/2.
            if (lineNumber == 0) { // first row
                outRect.top = 0
                outRect.bottom = space / 2
            } else if (lineNumber == lineCount) { // last row
                outRect.top = space / 2
                outRect.bottom = space
            } else {
                outRect.top = space / 2
                outRect.bottom = space / 2
            }

            // The left padding of the first column can be halved through shouldReduceLeftPadding;
            // edge columns get a full space on the outer side.
            if (spanPos == 0) { // first column
                if (!shouldReduceLeftPadding) {
                    outRect.left = space
                } else {
                    outRect.left = space / 2
                }

                outRect.right = space / 2
            } else if (spanPos == count - 1) { // last column
                outRect.left = space / 2
                outRect.right = space
            } else { // any cell between
                // Example: space 16 gives 8 + 4 = 12 on each side of a middle cell.
                outRect.left = space / 2 + space / 4
                outRect.right = space / 2 + space / 4
            }
        } else {
            // The list branch uses state.itemCount rather than the adapter's count; the first item
            // has no top gap and the last no bottom gap.
            if (position == 0) {
                outRect.top = 0
                outRect.bottom = space / 2
            } else if (position == state.itemCount - 1) {
                outRect.top = space / 2
                outRect.bottom = 0
            } else {
                outRect.top = space / 2
                outRect.bottom = space / 2
            }
        }
    }
}
