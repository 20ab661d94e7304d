/*
 * Callbacks for video items in news: DarkVideoItemView clicks plus an info-button click that
 * carries the video.
 */
package de.alvenor.videoapp.home.dialogs

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.views.video.DarkVideoItemView

interface INewsVideosDialogFragment : DarkVideoItemView.OnClickListener {

    fun onVideoInfoButtonClick(videoVO: FirestoreVideoVO)
}
