/*
 * Binds the videos of a program unit into list rows. Positions with no data yet show a loading
 * state; the rest get the video together with the user program and unit index held by the base
 * adapter.
 */
package de.alvenor.videoapp.programs.adapters.programUnits

import android.view.LayoutInflater
import android.view.ViewGroup

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.videoList.adapters.BaseVideoListAdapter
import de.alvenor.videoapp.videoList.views.VideoListItemViewHolder

/**
 * This adapter is always bound to the AlveNorVideos category type.
 */
class ProgramUnitVideosAdapter: BaseVideoListAdapter<VideoListItemViewHolder>(FirestoreCategoryVO.Type.AlveNorVideos) {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VideoListItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_video_list_item, viewGroup, false)
        // Every holder created here reports item clicks back to this adapter.
        return (getViewHolderForCategory(view) as VideoListItemViewHolder).apply {
            setOnItemClickListener(this@ProgramUnitVideosAdapter)
        }
    }

    override fun onBindViewHolder(holder: VideoListItemViewHolder, position: Int) {
        val videoVO = getDataForAdapterPosition(position)
        // A null entry puts the row into its loading state; a later bind that has data clears it.
        if (videoVO != null) {
            holder.setLoading(false)
            holder.updateData(videoVO, userProgramVO, userProgramUnitIndex)
        } else {
            holder.setLoading(true)
        }
    }

}
