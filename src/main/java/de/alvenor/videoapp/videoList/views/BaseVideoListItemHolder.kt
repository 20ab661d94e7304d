/*
 * Base RecyclerView holder for video list rows, defining the listener through which a row reports
 * user actions by adapter position. Play and information callbacks may also carry program context,
 * namely a UserProgramVO, a unit index and two unit ids, all defaulting to null, so plain rows
 * pass only the position while download, share and favorite or bookmark callbacks take the
 * position alone.
 */
package de.alvenor.videoapp.videoList.views

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.programs.vos.UserProgramVO

open class BaseVideoListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface VideoListItemClickListener {

        fun onPlayVideo(
            adapterPosition: Int,
            userProgramVO: UserProgramVO? = null,
            userProgramUnitIndex: Int? = null, programmeUnitId: Int? = null, programmeUserUnitId: Int? = null
        )

        fun onShowInformation(
            adapterPosition: Int,
            userProgramVO: UserProgramVO? = null,
            userProgramUnitIndex: Int? = null, programmeUnitId: Int? = null, programmeUserUnitId: Int? = null
        )

        fun onStartDownload(adapterPosition: Int)

        fun onPauseDownload(adapterPosition: Int)

        fun onResumeDownload(adapterPosition: Int)

        fun onDeleteDownload(adapterPosition: Int)

        fun onFailedDownload(adapterPosition: Int)

        fun onShare(adapterPosition: Int)

        fun onHandleFavoriteOrBookmark(adapterPosition: Int)

    }

}
