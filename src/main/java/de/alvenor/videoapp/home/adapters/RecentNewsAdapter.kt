/*
 * Builds one RecentNewsItemView per news entry, handing it the dialog listener before the news
 * data and adding it to the pager container.
 */
package de.alvenor.videoapp.home.adapters

import android.view.ViewGroup

import de.alvenor.videoapp.home.dialogs.IRecentNewsDialogFragment
import de.alvenor.videoapp.home.views.RecentNewsItemView
import de.alvenor.videoapp.home.vos.FirestoreRecentItemsModelData
import de.alvenor.videoapp.home.vos.RecentNewsVO

class RecentNewsAdapter(
        newsItems: List<FirestoreRecentItemsModelData>?,
        private val listener: IRecentNewsDialogFragment
): BaseRecentItemsAdapter(newsItems) {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The non-null cast requires every entry to be a RecentNewsVO; a null entry or one of
        // another type throws.
        val recentNewsVO = newsItems?.get(position) as RecentNewsVO
        val view = RecentNewsItemView(container.context)
        view.listener = listener
        view.newsVO = recentNewsVO
        container.addView(view)
        return view
    }
}
