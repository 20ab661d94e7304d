/*
 * Gives the home screen one entry point by forwarding calls to the session, category, filter,
 * program, download and deep-link models. All six collaborators are lateinit fields that must be
 * assigned before any method using them runs, or Kotlin throws
 * UninitializedPropertyAccessException. Nearly every method is a single delegation.
 * getVideosOfTeacher is the one that also changes shared filter state before it queries.
 */
package de.alvenor.videoapp.home.domain

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.IDeepLinkingModel
import de.alvenor.videoapp.global.model.parser.DeepLinkingParser
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.home.vos.RecentTeacherVO
import de.alvenor.videoapp.programs.models.IProgramsModel
import de.alvenor.videoapp.programs.network.ProgramFocusResult
import de.alvenor.videoapp.programs.vos.ProgramFocusVO

import java.util.ArrayList

class HomeUseCase {
    lateinit var mSessionModel: ISessionModel
    lateinit var mCategoriesModel: ICategoriesModel
    lateinit var mFilterModel: FilterVideosAndProgrammesModel
    lateinit var mDownloadsService: IDownloadsService
    lateinit var programsModel: IProgramsModel
    lateinit var mDeeplinkModel: IDeepLinkingModel

    /**
     * Falls back to an empty string when there is no session data or no first name, so callers
     * never receive null.
     */
    fun getFirstName(): String {
        return mSessionModel.sessionData?.firstName ?: ""
    }

    fun getAlveNorVideosCategoryVO(): FirestoreCategoryVO? {
        return mCategoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
    }

    fun getProgramFocusVOs(): List<ProgramFocusVO> {
        return programsModel.getProgramFocusVOs()
    }

    fun hasValidAbo(): Boolean {
        return mSessionModel.hasValidAbo()
    }

    fun getProgramSortVOs(): ArrayList<VideoSortVO> {
        return mFilterModel.programSortVOs
    }

    /**
     * Returns null if the filter model has no sort entry of type Newest.
     */
    fun getNewestVideoSortVOByType(): VideoSortVO? {
        return mFilterModel.getVideoSortVOByType(VideoSortVO.SortBy.Newest)
    }

    fun getPrograms(
        context: Context,
        programFocusVO: ProgramFocusVO
    ): Task<ProgramFocusResult> {
        return programsModel.getPrograms(context, programFocusVO)
    }

    /**
     * Resets the shared search filter first, so earlier filter choices don't narrow the teacher
     * query. It then builds a filter item from the teacher's name and id, with the third
     * constructor argument set to true.
     */
    fun getVideosOfTeacher(
        context: Context,
        recentTeacherVO: RecentTeacherVO
    ): Task<Map<String, FirestoreVideoVO>> {
        mFilterModel.resetSearchFilterVO()
        return mFilterModel.getVideosOfTeacher(
            context,
            SearchFilterListItemVO(
                recentTeacherVO.teacherVO.name,
                recentTeacherVO.teacherVO.id,
                true
            )
        )
    }

    fun pauseDownload(videoVO: FirestoreVideoVO) {
        mDownloadsService.pauseDownload(videoVO)
    }

    fun resumeDownload(videoVO: FirestoreVideoVO) {
        mDownloadsService.resumeDownload(videoVO)
    }

    fun retryDownload(videoVO: FirestoreVideoVO) {
        mDownloadsService.retryDownload(videoVO)
    }

    /**
     * Copies the parser's six fields positionally, so their order must match the parameter order
     * of setDeeplinkData.
     */
    fun setDeeplinkData(parser: DeepLinkingParser) {
        mDeeplinkModel.setDeeplinkData(
            parser.id,
            parser.type,
            parser.index,
            parser.indexType,
            parser.indexTypeId,
            parser.linkUri
        )
    }

    /**
     * True while the deep-link model holds any deep link, which callers use to tell that one is
     * still pending.
     */
    fun isDeeplinkInProcessing(): Boolean {
        return mDeeplinkModel.hasAnyDeeplink()
    }
}
