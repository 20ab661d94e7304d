/*
 * Pages recent videos: each page is a RecentVideosItemView initialised with the activity,
 * breadcrumb and detail view model, tagged via getTag, and dismissed before removal. The list is
 * held both as items and as the base's newsItems.
 */
package de.alvenor.videoapp.home.adapters

import android.app.Activity
import android.view.ViewGroup

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.home.views.RecentVideosItemView
import de.alvenor.videoapp.home.vos.FirestoreRecentItemsModelData
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel

class RecentVideosAdapter(
        val items: List<FirestoreRecentItemsModelData>?,
        val activity: Activity,
        val breadcrumb: ArrayList<String>?,
        val viewModel: VideoDetailViewModel
) : BaseRecentItemsAdapter(items) {

    /**
     * onDismiss runs while the view is still attached, before the base removes it; the cast
     * expects pages made by instantiateItem.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as RecentVideosItemView).onDismiss()
        super.destroyItem(container, position, obj)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val videoVO = newsItems?.get(position) as FirestoreVideoVO?
        val view = RecentVideosItemView(container.context)
        view.init(activity, breadcrumb, viewModel, null, videoVO)
        view.tag = getTag(videoVO)
        container.addView(view)
        return view
    }
}
