package de.alvenor.videoapp.video.domain

import android.content.Context

import bolts.Task

import com.novoda.downloadmanager.DownloadBatchStatus

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.DownloadVersionVO
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager

import java.util.Locale

import org.koin.java.KoinJavaComponent

/**
 * VideoDetailUseCase contains all business logic for the VideoDetail Module.
 */
class VideoDetailUseCase(private val mSessionModel: ISessionModel,
                         private val downloadsService: IDownloadsService){

    /**
     * Both models come from Koin lazily: each is resolved on first use, not when the use case is
     * built, so a missing binding only fails at that first call.
     */
    private val mFilterVideosModel: FilterVideosAndProgrammesModel by KoinJavaComponent.inject(FilterVideosAndProgrammesModel::class.java)
    private val mVideoModel: IVideosModel by KoinJavaComponent.inject(IVideosModel::class.java)

    // helper to validate abo
    fun hasValidAbo() = mSessionModel.hasValidAbo()

    // helper to fetch video with videoId
    fun getVideoForId(context: Context, videoId: String): Task<FirestoreVideoVO> {
        return mVideoModel.getVideoWithID(context,videoId)
    }

    // helper to fetcht all className Filter Categories
    fun getFilterCategories(): List<SearchFilterListItemVO> = mFilterVideosModel.filterCategories ?: listOf()

    // helper to filter Videos by Class Name Filter Categories
    fun filterByCategory(videos: List<FirestoreVideoVO>): List<FirestoreVideoVO> = mFilterVideosModel.filterByCategory(videos, mFilterVideosModel.filterCategories)

    // downloads a video with the method Downloadmanager Class
    fun downloadVideo(videoVO: FirestoreVideoVO, videoVersionVO: VideoVersionVO, downloadVersionVO: DownloadVersionVO): List<DownloadBatchStatus> {
        return downloadsService.downloadVideo(videoVO, videoVersionVO, downloadVersionVO)
    }

    // pauses the video download
    fun pauseDownload(videoVO: FirestoreVideoVO) {
        downloadsService.pauseDownload(videoVO)
    }

    // resumes the video download
    fun resumeDownload(videoVO: FirestoreVideoVO) {
        downloadsService.resumeDownload(videoVO)
    }

    // retries the video download
    fun retryDownload(videoVO: FirestoreVideoVO) {
        downloadsService.retryDownload(videoVO)
    }

    /**
     * Returns true if:
     *  - There are no accessories defined, or
     *  - app language isn't set to German
     */
    fun shouldShowAccessories(context: Context, videoVO: FirestoreVideoVO?): Boolean {
        // A null video, a null accessories string and a blank one all count as blank.
        val accessoriesBlank: Boolean = videoVO?.accessoriesString?.isNullOrBlank() ?: true
        // Locale equality compares language, country and variant, so this is true only for a plain
        // "de" locale with no country or variant.
        val isGermanLocale: Boolean = InternationalizationManager.getLocaleFromContext(context) == Locale.GERMAN
        // Example: German locale with accessories "mat" gives false; German with none, or English
        // with "mat", gives true.
        return accessoriesBlank || !isGermanLocale
    }
}
