/*
 * Adds vertical spacing to settings rows: the first row of each section gets hSpace above it and
 * the adapter's last row gets twice hSpace below it. Section starts come from adding up
 * getTotalCount over the repository's sections.
 */
package de.alvenor.videoapp.settings.view.decorations

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.settings.model.ISettingsRepository

import org.koin.java.KoinJavaComponent

class SettingsSectionSpaceDecoration(private val hSpace: Int) : RecyclerView.ItemDecoration() {

	private val settingsRepository: ISettingsRepository by KoinJavaComponent.inject(ISettingsRepository::class.java)

	override fun getItemOffsets(
		outRect: Rect,
		view: View,
		parent: RecyclerView,
		state: RecyclerView.State,
	) {
		val currentIndex = parent.getChildAdapterPosition(view)
		val lastIndex = state.itemCount - 1

		// Position 0 gets top space even when the repository returns no sections.
		if (currentIndex == 0) {
			outRect.top = hSpace
		}
		var sectionFirstRow = 0
		for (vo in settingsRepository.getSectionVOs()) {
			val lastIndexLocal = currentIndex - sectionFirstRow // Last Index (for Section) starting with 0, ending with totalCount for section - 1
			if (lastIndexLocal == 0) {
				outRect.top = hSpace
			}
			sectionFirstRow += vo.getTotalCount()
		}

		// With sections of 4 and 3 rows, positions 0 and 4 get top space and position 6 gets
		// bottom space; the check on lastIndex stops an empty adapter (lastIndex -1) from matching
		// a child at NO_POSITION.
		if (lastIndex >= 0 && currentIndex == lastIndex) {
			outRect.bottom = hSpace * 2
		}
	}
}
