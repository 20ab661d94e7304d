/*
 * Base PagerAdapter for the news dialogs. It holds the news items and reports their count as the
 * page count, which is zero when the list is null. The page view itself is the key object, so a
 * subclass's instantiateItem must add its view to the container and return it. destroyItem removes
 * that same view. Subclasses call adjustPagerHeight after adding each page.
 */
package de.alvenor.videoapp.home.adapters

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.home.vos.FirestoreNewsModelData

import kotlin.math.roundToInt

abstract class ANewsAdapter(protected var newsItems: List<FirestoreNewsModelData>? = null) : PagerAdapter() {

	companion object {
		const val ID = "news_item_"
	}

	/**
	 * Builds a string from the video ID, for example videoId "abc" gives "news_item_abc". A null
	 * VO or ID yields "news_item_null".
	 */
	fun getTag(videoVO: FirestoreVideoVO?): String = ID + videoVO?.videoId

	override fun isViewFromObject(view: View, obj: Any) = view == obj
	override fun getCount() = newsItems?.size ?: 0
	/**
	 * Any subclass that does not override this fails on its first page.
	 */
	override fun instantiateItem(container: ViewGroup, position: Int): Any = throw Error("needs to be overridden")

	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		container.removeView(obj as View)
	}

	// Sizes the pager's parent to the screen height; tablets get a reduced or dialog height
	internal fun adjustPagerHeight(container: ViewGroup) {
		val context = container.context
		val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
		val isTablet = context.resources?.getBoolean(R.bool.is_tablet) ?: false
		(container.parent as? ViewGroup)?.layoutParams?.let {
			// Tablet in landscape: 1200 px minus 50 dp at density 2 (100 px) gives 1100. Tablet in
			// portrait uses the dialog_height dimension. A phone uses the full screen height. If
			// resources are unavailable it falls back to -1, which is MATCH_PARENT.
			it.height = context.resources?.displayMetrics?.heightPixels?.let { heightPixels ->
				if (isLandscape && isTablet) heightPixels - ViewUtils.convertDpToPixel(50f, context).roundToInt()
				else if (isTablet) context.resources.getDimensionPixelSize(R.dimen.dialog_height)
				else heightPixels
			} ?: -1
		}
	}
}
