/*
 * Row holder for the user's downloads: fixes the type to UserDownloads, shows the delete button
 * instead of the download button, and reports deletes by absolute adapter position.
 */
package de.alvenor.videoapp.videoList.views

import android.view.View

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

class DownloadListItemViewHolder(itemView: View) :
    VideoListItemViewHolder(FirestoreCategoryVO.Type.UserDownloads, itemView) {

    init {
        downloadDeleteButton.visibility = View.VISIBLE
        downloadButton.visibility = View.GONE
    }

    /*-------Delete Button handling---------------*/
    override fun onDeleteButtonClick(videoVO: FirestoreVideoVO) {
        clickListener?.onDeleteDownload(absoluteAdapterPosition)
    }
}
