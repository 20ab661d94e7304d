/*
 * Binds videos to the default list item layout and registers itself as the click listener of each
 * holder, so taps reach BaseVideoListAdapter's observers.
 */
package de.alvenor.videoapp.videoList.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.videoList.views.BaseVideoListItemHolder
import de.alvenor.videoapp.videoList.views.VideoListItemViewHolder

/**
 * Simple video list adapter with default item design of video list item.
 */
class VideoListAdapter(categoryType: FirestoreCategoryVO.Type?) : BaseVideoListAdapter<VideoListItemViewHolder>(categoryType) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VideoListItemViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.layout_video_list_item, viewGroup, false)

        // The cast requires that this adapter's category yields a VideoListItemViewHolder; the
        // downloads and favorites holders would throw a ClassCastException here unless they
        // subclass it.
        val viewHolder = getViewHolderForCategory(item = view) as VideoListItemViewHolder
        viewHolder.setOnItemClickListener(this as BaseVideoListItemHolder.VideoListItemClickListener)

        return viewHolder
    }

    /**
     * Positions with data get the video plus the adapter's program and unit index; the footer
     * position has no data and shows the holder in its loading state.
     */
    override fun onBindViewHolder(holder: VideoListItemViewHolder, position: Int) {
        getDataForAdapterPosition(position)?.let { videoVO ->
            holder.setLoading(false)
            holder.updateData(
                videoVO = videoVO,
                userProgramVO = userProgramVO,
                userProgramUnitIndex = userProgramUnitIndex
            )
        } ?: holder.setLoading(true)
    }
}
