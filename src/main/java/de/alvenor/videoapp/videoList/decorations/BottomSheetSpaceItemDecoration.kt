package de.alvenor.videoapp.videoList.decorations

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R

/**
 * Spaces the rows of a vertical list in a bottom sheet: a gap between neighbours and none after
 * the last row, so the sheet ends flush with its content.
 */
class BottomSheetSpaceItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val space: Int = context.resources.getDimensionPixelSize(R.dimen.videos_list_item_space)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.bottom = if (position == state.itemCount - 1) 0 else space
    }
}
