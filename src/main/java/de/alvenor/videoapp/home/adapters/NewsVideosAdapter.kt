/*
 * Builds each video page as a NewsVideosItemView. It tags the view with getTag's video-based
 * string and binds the listener and the video. It then adds the view to the pager and resizes the
 * pager.
 */
package de.alvenor.videoapp.home.adapters

import android.view.ViewGroup

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.home.dialogs.INewsVideosDialogFragment
import de.alvenor.videoapp.home.views.NewsVideosItemView
import de.alvenor.videoapp.home.vos.FirestoreNewsModelData

class NewsVideosAdapter(newsItems: List<FirestoreNewsModelData>?, private val listener: INewsVideosDialogFragment) : ANewsAdapter(newsItems) {
	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		// A null list gives a null VO, which tags the view "news_item_null". An element of another
		// type throws.
		val videoVO = newsItems?.get(position) as FirestoreVideoVO?
		val view = NewsVideosItemView(container.context)
		view.tag = getTag(videoVO)
		view.listener = listener
		view.videoVO = videoVO
		container.addView(view)
		adjustPagerHeight(container)
		return view
	}
}
