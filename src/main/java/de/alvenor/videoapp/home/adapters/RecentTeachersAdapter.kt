/*
 * Builds one RecentTeachersItemView per teacher entry, setting the dialog listener before the
 * teacher data and adding the view to the pager container.
 */
package de.alvenor.videoapp.home.adapters

import android.view.ViewGroup

import de.alvenor.videoapp.home.dialogs.INewTeachersDialogFragment
import de.alvenor.videoapp.home.views.RecentTeachersItemView
import de.alvenor.videoapp.home.vos.FirestoreRecentItemsModelData
import de.alvenor.videoapp.home.vos.RecentTeacherVO

class RecentTeachersAdapter(
    newsItems: List<FirestoreRecentItemsModelData>?,
    private val listener: INewTeachersDialogFragment
) : BaseRecentItemsAdapter(newsItems) {
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The nullable cast lets a null entry reach the view as null, but an entry of another type
        // still throws.
        val recentTeacherVO: RecentTeacherVO? = newsItems?.get(position) as RecentTeacherVO?
        val view: RecentTeachersItemView = RecentTeachersItemView(container.context)
        view.listener = listener
        view.recentTeacherVO = recentTeacherVO
        container.addView(view)
        return view
    }
}
