/*
 * Adds spacing around program unit cells in a RecyclerView. In a GridLayoutManager with more than
 * one span, each cell is padded by its row and its span column. Any other layout is treated as a
 * single column, and items there are only separated vertically.
 */
package de.alvenor.videoapp.programs.views.programUnits

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R

class ProgramUnitViewDecoration(context: Context) : RecyclerView.ItemDecoration() {

	private val spaceMultiCols = context.resources.getDimensionPixelSize(R.dimen.horizontal_list_item_space)
	private val spaceSingleCol = context.resources.getDimensionPixelSize(R.dimen.program_units_section_spacer_bottom_height)

	override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
		val position = parent.getChildAdapterPosition(view)
		// A non-grid layout manager gives 0 here and falls into the single-column branch.
		val numColumns = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 0
		if (numColumns > 1) {
			// This assumes each item spans one column. For example, with 3 columns, position 4 is
			// in row 1.
			val row = position / numColumns
			val column = (view.layoutParams as GridLayoutManager.LayoutParams).spanIndex
			if (row == 0) {
				outRect.top = spaceMultiCols / 2
				outRect.bottom = spaceMultiCols
			} else {
				outRect.top = 0
				outRect.bottom = spaceMultiCols
			}

			// Outer columns get the full space on their outer edge and half on the inner edge.
			// Middle columns get three quarters on both sides, so a space of 16 gives 12 on the
			// left and 12 on the right.
			if (column == 0) {
				outRect.left = spaceMultiCols
				outRect.right = spaceMultiCols / 2
			} else if (column == numColumns - 1) {
				outRect.left = spaceMultiCols / 2
				outRect.right = spaceMultiCols
			} else {
				outRect.left = spaceMultiCols / 2 + spaceMultiCols / 4
				outRect.right = spaceMultiCols / 2 + spaceMultiCols / 4
			}
		} else {
			// The first item gets no top offset.
			if (position > 0) {
				outRect.top = spaceSingleCol
			}
		}
	}

}
