/*
 * Builds each teachers page as a NewsTeachersItemView bound to the dialog listener and the item at
 * that position. It then adds the view to the pager and resizes the pager.
 */
package de.alvenor.videoapp.home.adapters

import android.view.ViewGroup

import de.alvenor.videoapp.home.dialogs.INewsTeachersDialogFragment
import de.alvenor.videoapp.home.views.NewsTeachersItemView
import de.alvenor.videoapp.home.vos.FirestoreNewsModelData
import de.alvenor.videoapp.home.vos.NewsTeacherVO

class NewsTeachersAdapter(newsItems: List<FirestoreNewsModelData>?, private val listener: INewsTeachersDialogFragment) : ANewsAdapter(newsItems) {

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		// A null item list gives a null VO. An element that is not a NewsTeacherVO throws a
		// ClassCastException.
		val newsTeacherVO = newsItems?.get(position) as NewsTeacherVO?
		val view = NewsTeachersItemView(container.context)
		view.listener = listener
		view.newsTeacherVO = newsTeacherVO
		container.addView(view)
		adjustPagerHeight(container)
		return view
	}
}
