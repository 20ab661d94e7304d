/*
 * Backs the home screen: data getters pass straight through to HomeUseCase, while the show methods
 * choose a destination screen and fall back to the offline screen whenever the connectivity model
 * reports no connection. Dependencies come from Koin as Lazy delegates; init reads all but the
 * connectivity one and hands them to the use case, so the use case's model fields are set before
 * any caller can reach it. Construction also runs the GDPR update command once per instance. Two
 * locale checks decide whether the recent-items and running-programmes sections appear.
 */
package de.alvenor.videoapp.home.viewModel

import android.content.Context

import bolts.Task

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.command.user.UpdateGdprCommand
import de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.IDeepLinkingModel
import de.alvenor.videoapp.global.model.parser.DeepLinkingParser
import de.alvenor.videoapp.global.model.vo.VideoSortVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.home.HomeVideosCategoriesVerticalFragment
import de.alvenor.videoapp.home.domain.HomeUseCase
import de.alvenor.videoapp.home.vos.RecentTeacherVO
import de.alvenor.videoapp.myAlvenor.MyAlveNorFragment
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.programs.ProgramCategoriesVerticalFragment
import de.alvenor.videoapp.programs.ProgramDetailFragment
import de.alvenor.videoapp.programs.ProgramListFragment
import de.alvenor.videoapp.programs.ProgramUnitsFragment
import de.alvenor.videoapp.programs.models.IProgramsModel
import de.alvenor.videoapp.programs.network.ProgramFocusResult
import de.alvenor.videoapp.programs.vos.ProgramFocusVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.videoList.VideoListFragment

import java.util.Date
import java.util.Locale

import org.koin.java.KoinJavaComponent

class HomeViewModel(
    private val useCase: HomeUseCase
) : BaseViewModel() {
    /**
     * Each delegate is a Koin Lazy resolved on its first value read; the connectivity model is
     * first resolved when a navigation method checks it.
     */
    private val connectivityModelDelegate =
        KoinJavaComponent.inject<IConnectivityModel>(IConnectivityModel::class.java)
    private val mDeeplinkModelDelegate =
        KoinJavaComponent.inject<IDeepLinkingModel>(IDeepLinkingModel::class.java)
    private val mDownloadsServiceDelegate =
        KoinJavaComponent.inject<IDownloadsService>(IDownloadsService::class.java)
    private val mFilterModelDelegate =
        KoinJavaComponent.inject<FilterVideosAndProgrammesModel>(FilterVideosAndProgrammesModel::class.java)
    private val mCategoriesModelDelegate =
        KoinJavaComponent.inject<ICategoriesModel>(ICategoriesModel::class.java)
    private val mSessionModelDelegate =
        KoinJavaComponent.inject<ISessionModel>(ISessionModel::class.java)
    private val mProgramsModelDelegate =
        KoinJavaComponent.inject<IProgramsModel>(IProgramsModel::class.java)

    /**
     * Each getter reads the delegate's value, so every read returns the same resolved instance.
     */
    private val connectivityModel: IConnectivityModel
        get() = connectivityModelDelegate.value

    private val mDeeplinkModel: IDeepLinkingModel
        get() = mDeeplinkModelDelegate.value

    private val mDownloadsService: IDownloadsService
        get() = mDownloadsServiceDelegate.value

    private val mFilterModel: FilterVideosAndProgrammesModel
        get() = mFilterModelDelegate.value

    private val mCategoriesModel: ICategoriesModel
        get() = mCategoriesModelDelegate.value

    private val mSessionModel: ISessionModel
        get() = mSessionModelDelegate.value

    private val mProgramsModel: IProgramsModel
        get() = mProgramsModelDelegate.value

    fun getAlveNorVideosCategoryVO(): FirestoreCategoryVO? {
        return useCase.getAlveNorVideosCategoryVO()
    }

    /**
     * Computed on every read from the use case, never cached here.
     */
    val firstName: String
        get() = useCase.getFirstName()

    fun hasValidAbo(): Boolean {
        return useCase.hasValidAbo()
    }

    fun getProgramFocusVOs(): List<ProgramFocusVO> {
        return useCase.getProgramFocusVOs()
    }

    fun getProgramSortVOs(): ArrayList<VideoSortVO> {
        return useCase.getProgramSortVOs()
    }

    fun getNewestVideoSortVOByType(): VideoSortVO? {
        return useCase.getNewestVideoSortVOByType()
    }

    fun getPrograms(
        context: Context,
        programFocusVO: ProgramFocusVO
    ): Task<ProgramFocusResult> {
        return useCase.getPrograms(context, programFocusVO)
    }

    fun getVideosOfTeacher(
        context: Context,
        recentTeacherVO: RecentTeacherVO
    ): Task<Map<String, FirestoreVideoVO>> {
        return useCase.getVideosOfTeacher(context, recentTeacherVO)
    }

    fun pauseDownload(videoVO: FirestoreVideoVO) {
        useCase.pauseDownload(videoVO)
    }

    fun resumeDownload(videoVO: FirestoreVideoVO) {
        useCase.resumeDownload(videoVO)
    }

    fun retryDownload(videoVO: FirestoreVideoVO) {
        useCase.retryDownload(videoVO)
    }

    fun setDeeplinkData(deeplinkParser: DeepLinkingParser) {
        useCase.setDeeplinkData(deeplinkParser)
    }

    fun isDeeplinkInProcessing(): Boolean {
        return useCase.isDeeplinkInProcessing()
    }

    /**
     * Shared fallback for every navigation method when there is no connection.
     */
    private fun showOfflineScreen(breadcrumb: ArrayList<String>?) {
        OfflineFragment.navToThis(breadcrumb)
    }

    /**
     * Online opens the personal area; offline shows the offline screen with the same breadcrumb.
     */
    fun showMyAlveNorScreen(breadcrumb: ArrayList<String>?) {
        if (connectivityModel.isConnected()) MyAlveNorFragment.navToThis(
            breadcrumb
        ) else showOfflineScreen(breadcrumb)
    }

    fun showProgramUnitScreen(
        breadcrumb: ArrayList<String>?,
        userProgramVO: UserProgramVO
    ) {
        if (connectivityModel.isConnected()) {
            // startDate stays null when the programme or its start date is missing, which sends
            // the user to the units screen.
            val startDate: Date? =
                if (userProgramVO.program != null && userProgramVO.program!!.startDate != null) userProgramVO.program!!.startDate!!.toDate() else null
            // Programmes that have not started yet open their detail page instead of the units
            if (startDate != null && startDate.compareTo(Date()) > 0) {
                if (userProgramVO.program != null) {
                    ProgramDetailFragment.navToThis(
                        breadcrumb,
                        userProgramVO.program!!
                    )
                }
            } else {
                // The units screen gets no explicit unit (null) and the AlveNor videos category
                // looked up by type, which may itself be null.
                ProgramUnitsFragment.navToThis(
                    breadcrumb,
                    userProgramVO,
                    null,
                    mCategoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
                )
            }
        } else {
            showOfflineScreen(breadcrumb)
        }
    }

    fun showVideosListScreen(
        breadcrumb: ArrayList<String>?,
        categoryVO: FirestoreCategoryVO
    ) {
        // The false flag is passed to the list screen unchanged.
        if (connectivityModel.isConnected()) VideoListFragment.navToThis(
            breadcrumb,
            categoryVO,
            false
        ) else showOfflineScreen(breadcrumb)
    }

    fun showProgramListScreen(
        pageProperties: PageProperties?,
        programFocusVO: ProgramFocusVO
    ) {
        // Argument order differs from the other screens: focus first, then page properties. When
        // offline, the breadcrumb is null if pageProperties is null.
        if (connectivityModel.isConnected()) ProgramListFragment.navToThis(
            programFocusVO,
            pageProperties
        ) else showOfflineScreen(pageProperties?.breadcrumb)
    }

    fun showVideoCategoriesScreen(breadcrumb: ArrayList<String>?) {
        if (connectivityModel.isConnected()) {
            // When no AlveNor videos category is found, nothing happens even while online: neither
            // the list nor the offline screen opens.
            val alveNorVideosCategoryVO = getAlveNorVideosCategoryVO()
            if (alveNorVideosCategoryVO != null) {
                HomeVideosCategoriesVerticalFragment.navToThis(
                    alveNorVideosCategoryVO,
                    breadcrumb
                )
            }
        } else {
            showOfflineScreen(breadcrumb)
        }
    }

    fun showProgramCategoriesScreen(breadcrumb: ArrayList<String>?, title: String) {
        if (connectivityModel.isConnected()) {
            // Unlike the video categories screen, this opens with only breadcrumb and title,
            // needing no category lookup.
            ProgramCategoriesVerticalFragment.navToThis(
                breadcrumb,
                title
            )
        } else {
            showOfflineScreen(breadcrumb)
        }
    }

    /**
     * Besides returning the result, the offline case navigates to the offline screen, so callers
     * must not show it again.
     */
    fun isContentAvailable(breadcrumb: ArrayList<String>?): Boolean {
        if (connectivityModel.isConnected()) {
            return true
        } else {
            showOfflineScreen(breadcrumb)
            return false
        }
    }

    /**
     * A null context shows the section. Otherwise only an exact match with Locale.GERMAN counts:
     * Locale.equals compares all fields, so a language-only "de" locale passes while "de" with
     * country "DE" does not.
     */
    fun shouldShowRecentItemSection(context: Context?): Boolean {
        return context?.let {
            val locale = InternationalizationManager.getLocaleFromContext(it)
            locale == Locale.GERMAN
        } ?: true
    }

    /**
     * Same rule as the recent-items check, so both sections are shown or hidden together for a
     * given context.
     */
    fun shouldShowRunningProgrammesBannerSection(context: Context?): Boolean {
        return context?.let {
            val locale = InternationalizationManager.getLocaleFromContext(it)
            locale == Locale.GERMAN
        } ?: true
    }

    /**
     * Runs after the delegates above are initialised, because they are declared first; reading
     * each value here resolves them from Koin at construction.
     */
    init {
        useCase.mDeeplinkModel = mDeeplinkModel
        useCase.mDownloadsService = mDownloadsService
        useCase.mFilterModel = mFilterModel
        useCase.mCategoriesModel = mCategoriesModel
        useCase.mSessionModel = mSessionModel
        useCase.programsModel = mProgramsModel

        // Executes on every construction of this view model, not once per app run.
        UpdateGdprCommand().execute()
    }
}
