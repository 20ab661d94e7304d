/*
 * Builds each news page as a NewsViewItemView bound to the listener and the item at that position.
 * It then adds the view to the pager and resizes the pager.
 */
package de.alvenor.videoapp.home.adapters

import android.view.ViewGroup

import de.alvenor.videoapp.home.dialogs.INewsViewDialogFragment
import de.alvenor.videoapp.home.views.NewsViewItemView
import de.alvenor.videoapp.home.vos.FirestoreNewsModelData
import de.alvenor.videoapp.home.vos.NewsVO

class NewsViewAdapter(newsItems: List<FirestoreNewsModelData>?, private val listener: INewsViewDialogFragment) : ANewsAdapter(newsItems) {
	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		// The cast is non-nullable, so a null list, a null item or another VO type throws here.
		val newsVO = newsItems?.get(position) as NewsVO
		val view = NewsViewItemView(container.context)
		view.listener = listener
		view.newsVO = newsVO
		container.addView(view)
		adjustPagerHeight(container)
		return view
	}
}
