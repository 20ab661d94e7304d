/*
 * Common PagerAdapter for the home screen's recent-item pagers: it counts the shared list and
 * removes pages, while each subclass must build its page in instantiateItem. Pages are the views
 * themselves, which destroyItem and isViewFromObject rely on.
 */
package de.alvenor.videoapp.home.adapters

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.home.vos.FirestoreRecentItemsModelData

abstract class BaseRecentItemsAdapter(
        protected var newsItems: List<FirestoreRecentItemsModelData>? = null
) : PagerAdapter() {
    /**
     * A null video or a null id gives "news_item_null"; the prefix equals ID.
     */
    fun getTag(videoVO: FirestoreVideoVO?): String {
        return "news_item_${videoVO?.videoId}"
    }


    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        throw Error("needs to be overridden")
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        newsItems?.let{
            return it.size
        }
        return 0
    }


    companion object {
        const val ID: String = "news_item_"
    }
}
