/*
 * Binds search-result videos into standard video list rows, using the base adapter set to the
 * Search category type for data lookup and holder creation.
 */
package de.alvenor.videoapp.global.searchFilters.views.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.videoList.adapters.BaseVideoListAdapter
import de.alvenor.videoapp.videoList.views.VideoListItemViewHolder

class SearchResultAdapter : BaseVideoListAdapter<VideoListItemViewHolder>(FirestoreCategoryVO.Type.Search) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VideoListItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.layout_video_list_item, viewGroup, false)
        // The cast assumes the base adapter builds a VideoListItemViewHolder for this layout; any
        // other type throws ClassCastException.
        val videoListItemViewHolder = getViewHolderForCategory(view) as VideoListItemViewHolder
        videoListItemViewHolder.setOnItemClickListener(this)
        return videoListItemViewHolder
    }

    override fun onBindViewHolder(holder: VideoListItemViewHolder, position: Int) {
        val videoVO = getDataForAdapterPosition(position)
        // A position with no loaded data shows the loading state instead of content.
        if (videoVO != null) {
            holder.setLoading(false)
            holder.updateData(videoVO)
        } else {
            holder.setLoading(true)
        }
    }
}
