/*
 * Draws a horizontal divider under visible settings rows, finding section boundaries from the
 * injected settings repository. Each child's adapter position is placed in a section by adding up
 * getTotalCount of the sections before it. Rows at local positions 0 to sectionItems.size - 1 get
 * a divider. The row at local sectionItems.size gets none.
 */
package de.alvenor.videoapp.settings.view.decorations

import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.settings.model.ISettingsRepository

import org.koin.java.KoinJavaComponent

class SettingsSectionItemDividerDecoration : RecyclerView.ItemDecoration {

	/**
	 * Resolved through Koin on first access; the section list is read again for every visible
	 * child on each draw pass.
	 */
	private val settingsRepository: ISettingsRepository by KoinJavaComponent.inject(ISettingsRepository::class.java)

	private val divider: Drawable
	private val margin: Int

	constructor(margin: Int, divider: Drawable) : super() {
		this.margin = margin
		this.divider = divider
	}

	override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		val left = this.margin
		val right = parent.width - this.margin

		val childCount = parent.childCount
		for (i in 0 until childCount) {
			val child = parent.getChildAt(i)
			val currentIndex = parent.getChildAdapterPosition(child)

			var sectionFirstRow = 0
			for (vo in settingsRepository.getSectionVOs()) {
				// A position of NO_POSITION (-1) is below every section start, so such a child
				// gets no divider.
				if (currentIndex < sectionFirstRow || currentIndex > sectionFirstRow + vo.sectionItems.size) {
					sectionFirstRow += vo.getTotalCount()
					continue
				}

				val lastIndexLocal = currentIndex - sectionFirstRow // Last Index (for Section) starting with 0, ending with totalCount for section - 1
				if (lastIndexLocal < vo.sectionItems.size) {
					val params = child.layoutParams as RecyclerView.LayoutParams
					// The divider spans from margin to width minus margin and starts just below
					// the child's bottom margin, as tall as the drawable's intrinsic height.
					val top = child.bottom + params.bottomMargin
					val bottom = top + divider.intrinsicHeight
					divider.setBounds(left, top, right, bottom)
					divider.draw(c)
				}
				sectionFirstRow += vo.getTotalCount()
			}
		}
	}
}
