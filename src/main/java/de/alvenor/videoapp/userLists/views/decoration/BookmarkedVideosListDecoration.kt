package de.alvenor.videoapp.userLists.views.decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R

/**
 * Spaces bookmarked videos in a grid: outer columns get the fixed margin on their outer side, and
 * inner edges get a share of space.
 */
class BookmarkedVideosListDecoration(context: Context) : RecyclerView.ItemDecoration() {

    var space = context.resources.getDimensionPixelSize(R.dimen.grid_spacing_bookmarked_list)
    private val margin = context.resources.getDimensionPixelSize(R.dimen.grid_margin_bookmarked_list)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view) // item position
        // Layout managers other than GridLayoutManager give 0 columns and fall through to the
        // single-column branch.
        val columns = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 0

        if (columns > 1) {
            // This uses integer division: 7 items in 3 columns give rows = 2, so only position 6
            // (row 2) gets the full bottom space.
            val rows = (parent!!.adapter!!.itemCount - 1) / columns
            val row = position / columns
            // Null when the view has no GridLayoutManager.LayoutParams; the middle-column offsets
            // then apply.
            val column = (view.layoutParams as? GridLayoutManager.LayoutParams)?.spanIndex


            // item is located in first row
            if (row == 0) {
                outRect.top = 0
                outRect.bottom = space / 2
            }
            // item is located in last row
            else if (row == rows) {
                outRect.top = space / 2
                outRect.bottom = space
            }
            // item is located neither in first nor in last row
            else {
                outRect.top = space / 2
                outRect.bottom = space / 2
            }

            // item is located on first column
            if (column != null && column == 0) {
                outRect.left = margin
                outRect.right = space / 2
            }
            // item is located on last column
            else if (column != null && column == columns - 1) {
                outRect.left = space / 2
                outRect.right = margin
            }
            // item is located neither on first nor on last column
            else {
                // With space = 16 this gives 8 + 4 = 12 on each side.
                outRect.left = space / 2 + space / 4
                outRect.right = space / 2 + space / 4
            }
        }
        // 1 column only
        else {
            // first item
            if (position == 0) {
                outRect.top = 0
                outRect.bottom = (space) / 2
            }
            // last item
            else if (position == state.itemCount - 1) {
                outRect.top = (space) / 2
                outRect.bottom = 0
            }
            // neither first nor last item
            else {
                outRect.top = (space) / 2
                outRect.bottom = (space) / 2
            }
        }
    }
}
