/*
 * Builds the rows of a personal overview screen: video category rows with count texts, programme
 * rows with counts, and a connectivity check that can open an offline screen.
 * getAllVideosOfCategories chains two use-case tasks, user videos and then the created-list count,
 * and completes its own TaskCompletionSource only after both succeed, forwarding any failure as
 * the task's error. The presentation language decides the row layout, so getVideoCategories and
 * the count loop must keep the same row order. Programme rows read the injected user programs
 * model after the use case has loaded programs.
 */
package de.alvenor.videoapp.myAlvenor.viewModel

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.helper.Constants.MyAlveNorVideoCategories
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.myAlvenor.domain.MyAlveNorUseCase
import de.alvenor.videoapp.myAlvenor.models.MyProgrammeDataView
import de.alvenor.videoapp.myAlvenor.models.MyVideosDataView
import de.alvenor.videoapp.myAlvenor.vos.MyProgramsCategoryVO
import de.alvenor.videoapp.offline.OfflineFragment
import de.alvenor.videoapp.programs.models.IUserProgramsModel

import java.util.Locale

import org.koin.java.KoinJavaComponent

class MyAlveNorViewModel(private val useCase: MyAlveNorUseCase) : BaseViewModel() {
    /**
     * Both models are resolved lazily through Koin on first access rather than passed to the
     * constructor.
     */
    private val connectivityModel: IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)
    private val userProgramsModel: IUserProgramsModel by KoinJavaComponent.inject(IUserProgramsModel::class.java)

    /**
     * Written as a side effect of getAllVideosOfCategories and stays 0 until the list-count task
     * succeeds.
     */
    var createdUserListsCount: Int = 0

    val myYECategoryVo: FirestoreCategoryVO? get() = useCase.getMyYECategoryVo()


    /**
     * The count both picks the plural form and fills the format argument, e.g. count 3 selects the
     * "other" form with 3 inserted; a null context gives an empty string.
     */
    private fun getResourcesString(context: Context?, count: Int, pluralId: Int): String =
        context?.resources?.getQuantityString(pluralId, count, count) ?: ""


    /**
     * An exception thrown while building rows, such as first() finding no category of a required
     * type, faults the onSuccess task and reaches the caller through the outer continueWith.
     */
    fun getAllVideosOfCategories(context: Context?, categoriesVOList: List<FirestoreCategoryVO>): Task<List<MyVideosDataView>> {
        val isLanguageGerman = getPresentationLanguage(context) == Locale.GERMAN
        val tsc = TaskCompletionSource<List<MyVideosDataView>>()

        useCase.getUserVideosByCategories().onSuccess {
            val videoCategories = getVideoCategories(context, categoriesVOList)

            // Recommendations and rated-good rows exist only for German, so elsewhere only the
            // latest count is listed; the counts then line up with the rows getVideoCategories
            // built, e.g. non-German yields just the latest count at index 1.
            val proposedVideoSize = if (isLanguageGerman) it.result?.proposedVideos?.videoIds?.size else null
            val latestVideoSize = it.result?.latestVideos?.videoIds?.size
            val userLikedVideoSize = if (isLanguageGerman) it.result?.ratedGoodVideos?.videoIds?.size else null

            // index 0 holds the favourites list, so video counts start at index 1
            (if (isLanguageGerman) listOf(proposedVideoSize, latestVideoSize, userLikedVideoSize) else listOf(latestVideoSize))
                .forEachIndexed { i, countInt ->
                    if (countInt != null) videoCategories.getOrNull(i + 1)?.videosCountText = getResourcesString(context, countInt, R.plurals.text_countable_videos)
                }

            // The list count is fetched only after the video counts are set, so the result is
            // published with every row filled.
            useCase.getCreatedUserListsCount().onSuccess { createdUserListsCountTask ->
                createdUserListsCount = createdUserListsCountTask.result
                // Index 0 is always the favourites row, because getVideoCategories adds it before
                // any other row.
                videoCategories[0].videosCountText = getResourcesString(context, createdUserListsCount, R.plurals.text_countable_lists)

                tsc.setResult(videoCategories)
            }.continueWith { t -> t.error?.let { e -> tsc.trySetError(e) } }
        }.continueWith { t -> t.error?.let { e -> tsc.trySetError(e) } }

        return tsc.task
    }

    /**
     * The value returned by the use-case call is ignored, and rows are built from
     * userProgramsModel state once that call succeeds.
     */
    fun getUserPrograms(context: Context) =
        TaskCompletionSource<List<MyProgrammeDataView>>().also { tsc ->
            useCase.getUserPrograms(context).onSuccess {
                tsc.setResult(getProgrammeCategories(context))
            }.continueWith { t -> t.error?.let { e -> tsc.trySetError(e) } }
        }.task

    val currentUserProgram get() = useCase.getCurrentUserProgram()

    private fun showOfflineScreen(context: Context, breadcrumb: ArrayList<String>?) {
        OfflineFragment.navToThis(breadcrumb, context.getString(R.string.main_menu_my_alvenor))
    }

    /**
     * Returns the connectivity state and, when disconnected, navigates to the offline screen as a
     * side effect.
     */
    fun isConnectionAvailable(context: Context, breadcrumb: ArrayList<String>?) =
        connectivityModel.isConnected().also { isConnected ->
            if (!isConnected) {
                showOfflineScreen(context, breadcrumb)
            }
        }

    private fun getVideoCategories(context: Context?, categoriesVOList: List<FirestoreCategoryVO>): MutableList<MyVideosDataView> {
        val isLanguageGerman = getPresentationLanguage(context) == Locale.GERMAN
        val videoCategories = ArrayList<MyVideosDataView>()

        // Rows are added in the order favourites, [recommended], latest, [rated good]; the
        // bracketed rows appear only for German.
        videoCategories.add(MyVideosDataView(useCase.getUserFavoriteCategoryVO() as FirestoreCategoryVO, MyAlveNorVideoCategories.MyFavourites.value, R.drawable.ic_my_ye_videos_favouritenlisten, ""))
        if (isLanguageGerman)
            videoCategories.add(MyVideosDataView(categoriesVOList.first { cat -> cat.type == FirestoreCategoryVO.Type.Recommended }, MyAlveNorVideoCategories.Recommendations.value, R.drawable.ic_my_ye_videos_recommendations, ""))
        videoCategories.add(MyVideosDataView(categoriesVOList.first { cat -> cat.type == FirestoreCategoryVO.Type.LatestVideos }, MyAlveNorVideoCategories.LastSeen.value, R.drawable.ic_my_ye_videos_last_seen, ""))
        if (isLanguageGerman)
            videoCategories.add(MyVideosDataView(categoriesVOList.first { cat -> cat.type == FirestoreCategoryVO.Type.RatedGood }, MyAlveNorVideoCategories.RatedGood.value, R.drawable.ic_my_ye_videos_rated_good, ""))

        return videoCategories
    }

    private fun getProgrammeCategories(context: Context): MutableList<MyProgrammeDataView> {
        val programmeCategories = ArrayList<MyProgrammeDataView>()
        val programmesVOList = arrayListOf(
            MyProgramsCategoryVO(MyProgramsCategoryVO.Type.MyRunningPrograms),
            MyProgramsCategoryVO(MyProgramsCategoryVO.Type.MyCompletedPrograms)
        )
        // onEach mutates each VO in place, attaching the first running or completed program, or
        // null when that list is empty.
        programmesVOList.onEach { programVO ->
            programVO.programVO = when (programVO.type) {
                MyProgramsCategoryVO.Type.MyRunningPrograms -> userProgramsModel.runningUserProgramVOs.firstOrNull()?.program
                MyProgramsCategoryVO.Type.MyCompletedPrograms -> userProgramsModel.completedUserProgramVOs.firstOrNull()?.program
                else -> null
            }
        }

        // Index 0 is the running entry and index 1 the completed entry, fixed by the list built
        // above.
        programmeCategories.add(MyProgrammeDataView(programmesVOList[0], programmesVOList[0].getTitle(context), R.drawable.ic_my_ye_programme_active, getResourcesString(context, userProgramsModel.runningUserProgramVOs.size, R.plurals.text_countable_programs)))
        programmeCategories.add(MyProgrammeDataView(programmesVOList[1], programmesVOList[1].getTitle(context), R.drawable.ic_my_ye_programme_completed, getResourcesString(context, userProgramsModel.completedUserProgramVOs.size, R.plurals.text_countable_programs)))

        return programmeCategories
    }

    fun shouldShowRunningProgrammesBannerSection(context: Context?): Boolean =
        context?.let { InternationalizationManager.getLocaleFromContext(it) == Locale.GERMAN } ?: true

    /**
     * Delegates entirely to the use case; sessionData is optional and defaults to null.
     */
    fun getPresentationLanguage(context: Context?, sessionData: SessionVo? = null): Locale =
        useCase.getPresentationLanguage(context, sessionData)
}
