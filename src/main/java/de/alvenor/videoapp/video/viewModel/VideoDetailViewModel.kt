package de.alvenor.videoapp.video.viewModel

import android.content.Context

import bolts.Task

import com.novoda.downloadmanager.DownloadBatchStatus

import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.model.vo.DownloadVersionVO
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.video.domain.VideoDetailUseCase

/**
 * Thin pass-through: every method forwards to VideoDetailUseCase unchanged, so no state or logic
 * lives here; getVideoForId hands back the use case's bolts Task, which callers must continue on
 * to get the video.
 */
class VideoDetailViewModel (private val useCase: VideoDetailUseCase) :  BaseViewModel(){

    // helper to determine if accessories are shown
    fun shouldShowAccessories(context: Context, videoVO: FirestoreVideoVO?): Boolean = useCase.shouldShowAccessories(context, videoVO)

    // helper to validate abo
    fun hasValidAbo(): Boolean = useCase.hasValidAbo()

    // helper to fetch video with videoId
    fun getVideoForId(context: Context, videoId: String): Task<FirestoreVideoVO> = useCase.getVideoForId(context,videoId)

    // downloads a video
    fun downloadVideo(videoVO: FirestoreVideoVO, videoVersionVO: VideoVersionVO, downloadVersionVO: DownloadVersionVO): List<DownloadBatchStatus> = useCase.downloadVideo(videoVO, videoVersionVO, downloadVersionVO)

    /**
     * Never null; when the filter model has no categories this is an empty list.
     */
    fun getFilterCategories(): List<SearchFilterListItemVO> = useCase.getFilterCategories()

    // helper to filter Videos by Class Name Filter Categories
    fun filterByCategory(videos: List<FirestoreVideoVO>): List<FirestoreVideoVO> = useCase.filterByCategory(videos)

    // pauses the video download
    fun pauseDownload(videoVO: FirestoreVideoVO) = useCase.pauseDownload(videoVO)

    // resumes the video download
    fun resumeDownload(videoVO: FirestoreVideoVO) = useCase.resumeDownload(videoVO)

    // retries the video download
    fun retryDownload(videoVO: FirestoreVideoVO) = useCase.retryDownload(videoVO)
}
