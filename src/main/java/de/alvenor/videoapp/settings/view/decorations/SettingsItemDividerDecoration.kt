package de.alvenor.videoapp.settings.view.decorations

import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.recyclerview.widget.RecyclerView

/**
 * Puts a divider under every row of a flat settings list except the last one. Both ends are inset
 * by margin.
 */
class SettingsItemDividerDecoration(private val margin: Int, private val divider: Drawable) : RecyclerView.ItemDecoration() {

	/**
	 * Runs after the children are drawn, so the dividers sit on top of them.
	 */
	override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
		val left = margin
		val right = parent.width - margin

		for (i in 0 until parent.childCount) {
			val child = parent.getChildAt(i)
			val position = parent.getChildAdapterPosition(child)
			if (position == RecyclerView.NO_POSITION || position == state.itemCount - 1) {
				continue
			}
			val params = child.layoutParams as RecyclerView.LayoutParams
			val top = child.bottom + params.bottomMargin
			divider.setBounds(left, top, right, top + divider.intrinsicHeight)
			divider.draw(c)
		}
	}
}
