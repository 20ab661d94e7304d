/*
 * Supplies videos for a program detail list, building on the shared base video-list adapter. The
 * base is fixed to the AlveNorVideos category type. Callers fill the local data list through
 * setData, which hands the same list to the base via updateData. Each holder either shows a video
 * or, past the end of data, a loading state.
 */
package de.alvenor.videoapp.programs.adapters.detail

import android.view.LayoutInflater
import android.view.ViewGroup

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.videoList.adapters.BaseVideoListAdapter
import de.alvenor.videoapp.videoList.views.VideoListItemViewHolder

class ProgramDetailVideosAdapter : BaseVideoListAdapter<VideoListItemViewHolder>(FirestoreCategoryVO.Type.AlveNorVideos) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoListItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.layout_programmes_video_list_item, parent, false)
        // The cast assumes the base returns a VideoListItemViewHolder for this category type. Each
        // holder reports its clicks back to this adapter.
        val viewHolder = getViewHolderForCategory(itemView) as VideoListItemViewHolder
        viewHolder.setOnItemClickListener(this)
        return viewHolder
    }

    override fun onBindViewHolder(holder: VideoListItemViewHolder, position: Int) {
        // No video at this position yet: show the loading state
        if (data.getOrNull(position)?.run {
            // A video exists at this position, so the holder leaves the loading state before it
            // receives the item.
            holder.setLoading(false)
            holder.updateData(this)
        } != null) return

        // Reached when getOrNull finds nothing. For example, position 5 with three videos loaded
        // shows the loading state.
        holder.setLoading(true)
    }

    internal val data = mutableListOf<FirestoreVideoVO>()
    /**
     * An empty list is ignored, so earlier videos stay displayed. A non-empty list replaces the
     * contents completely.
     */
    fun setData(data: List<FirestoreVideoVO>) {
        if (data.isNotEmpty()) {
            this.data.clear()
            this.data.addAll(data)
            updateData(this.data)
        }
    }

    /**
     * The program and unit index are stored even when the list is empty, though the videos
     * themselves are replaced only for a non-empty list.
     */
    fun setData(data: List<FirestoreVideoVO>, userProgramVO: UserProgramVO? = null, userProgramUnitIndex: Int? = null){
        this.userProgramVO = userProgramVO
        this.userProgramUnitIndex = userProgramUnitIndex
        if (data.isNotEmpty()) {
            this.data.clear()
            this.data.addAll(data)
            updateData(this.data)
        }
    }

    interface OnClickListener {
        fun onVideoItemClick(videoVO: FirestoreVideoVO)
    }
}
