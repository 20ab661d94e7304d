/*
 * Base RecyclerView adapter over a fixed list that sizes item views by a fractional column count
 * across the screen width. getItemCount reports the list size. Subclasses call
 * getLayoutParamsForViewHolder to get an item width that fits the chosen number of columns after
 * item spacing is subtracted.
 */
package de.alvenor.videoapp.global.adapters

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R

/******
 * Description:
 * The basic methods for all the adapters
 * Extends Recyclerview.Adapter
 *******/

abstract class ACategoriesAdapter<T> (val context: Context, dataItems: List<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	companion object {
		const val COLS_FOR_PHONE = 1.25
		const val COLS_FOR_PROGRAM_DETAIL_PHONE = 2.25
		const val COLS_FOR_PROGRAM_DETAIL_TEACHER_PHONE = 3.25		//teacher list
		const val COLS_FOR_TABLET_LANDSCAPE = 3.25
		const val COLS_FOR_TABLET_PORTRAIT = 2.25

		const val COLS_FOR_PHONE_SPACE_MULTIPLIER = 3
		const val COLS_FOR_TABLET_PORTRAIT_SPACE_MULTIPLIER = 3
		const val COLS_FOR_TABLET_LANDSCAPE_SPACE_MULTIPLIER = 4
	}

	val dataItems: List<T> = dataItems

	/**
	 * Count items
	 *
	 * @return items size
	 */
	override fun getItemCount(): Int {
		return dataItems.size
	}

	/**
	 * On tablets the orientation replaces mininmumCols entirely: 3.25 columns in landscape and
	 * 2.25 in portrait.
	 */
	fun getLayoutParamsForViewHolder(activity: Activity, mininmumCols: Double = COLS_FOR_PHONE): ConstraintLayout.LayoutParams {

		var numberOfCols = mininmumCols

		val tablet = context.resources.getBoolean(R.bool.is_tablet)
		val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

		if (tablet && landscape) {
			numberOfCols = COLS_FOR_TABLET_LANDSCAPE
		}
		else if (tablet && !landscape) {
			numberOfCols = COLS_FOR_PROGRAM_DETAIL_PHONE
		}

		// The spacing multiplier is 4 only when the column count equals 3.25, whatever the device;
		// every other count uses 3.
		val LANDSCAPE_COL_MULTIPLIER = if (numberOfCols == COLS_FOR_TABLET_LANDSCAPE) COLS_FOR_TABLET_LANDSCAPE_SPACE_MULTIPLIER else COLS_FOR_TABLET_PORTRAIT_SPACE_MULTIPLIER
		val dividerSize = context.resources.getDimensionPixelOffset(R.dimen.horizontal_list_item_space) * LANDSCAPE_COL_MULTIPLIER

		// USE DISPLAY METRICS FROM WINDOW MANAGER
		val displayMetrics = DisplayMetrics()
		activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

		// Example: on a 1080 px wide phone with the default 1.25 columns and a 16 px item space,
		// the divider is 48 and the width is (1080 - 48) / 1.25 = 825.6, truncated to 825.
		return ConstraintLayout.LayoutParams(((displayMetrics.widthPixels - dividerSize) / numberOfCols).toInt(), ConstraintLayout.LayoutParams.WRAP_CONTENT)
	}
}
