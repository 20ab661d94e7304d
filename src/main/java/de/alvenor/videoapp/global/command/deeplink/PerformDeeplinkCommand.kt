/*
 * Dispatches a pending deeplink held by the deeplinking model to the matching screen, dialog or
 * command. execute walks an if-else chain of the model's has-checks, so each call handles at most
 * one deeplink kind. Simple kinds navigate at once and then reset the model. Kinds keyed by an id
 * first load data through Firestore services or the programs model as Bolts tasks, then navigate
 * and reset inside the success continuation. The continuations read the model's id, index and
 * breadcrumb again, so those values must stay in place until the lookup finishes.
 */
package de.alvenor.videoapp.global.command.deeplink

import android.content.Context

import bolts.Capture
import bolts.Task

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.command.video.ShowPaywallCommand
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.IDeeplinkingModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.searchFilters.fragment.FilterMainFragment
import de.alvenor.videoapp.global.services.firestore.FirestoreArticlesService
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService
import de.alvenor.videoapp.home.HomeVideosCategoriesVerticalFragment
import de.alvenor.videoapp.myAlvenor.MyProgramsListFragment
import de.alvenor.videoapp.myAlvenor.MyVideosListFragment
import de.alvenor.videoapp.myAlvenor.MyAlveNorFragment
import de.alvenor.videoapp.myAlvenor.vos.MyProgramsCategoryVO
import de.alvenor.videoapp.myprofile.presentation.view.fragment.YogaProfileFragment
import de.alvenor.videoapp.programs.ProgramCategoriesVerticalFragment
import de.alvenor.videoapp.programs.ProgramDetailFragment
import de.alvenor.videoapp.programs.ProgramUnitsFragment
import de.alvenor.videoapp.programs.dialogs.ProgramDetailArticleViewBottomSheet
import de.alvenor.videoapp.programs.models.IProgramsModel
import de.alvenor.videoapp.programs.models.UserProgramsModel
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.purchase.PurchaseAboDialogFragment
import de.alvenor.videoapp.video.bottomsheets.VideoInfoWithImageBottomSheet
import de.alvenor.videoapp.videoList.VideoListFragment

import org.koin.java.KoinJavaComponent

/**
 * Command to perform a deeplink.
 */
class PerformDeeplinkCommand : ACommand<Any>() {

    /**
     * All collaborators are resolved from Koin when the command is constructed, so their
     * definitions must be registered beforehand; a missing definition makes construction fail
     * rather than execute.
     */
    private val mContext: Context = KoinJavaComponent.get(Context::class.java)
    private val deeplinkModel: IDeeplinkingModel = KoinJavaComponent.get(IDeeplinkingModel::class.java)
    private val categoriesModel: ICategoriesModel = KoinJavaComponent.get(ICategoriesModel::class.java)
    private val mFirestoreCategoriesService: IFirestoreCategoriesService = KoinJavaComponent.get(IFirestoreCategoriesService::class.java)
    private val mProgramsModel: IProgramsModel = KoinJavaComponent.get(IProgramsModel::class.java)

    /**
     * The order of checks decides precedence. If, say, both the yoga profile and the paywall
     * checks are true, only the yoga profile screen opens in this call.
     */
    override fun execute(): Task<Any> {

        // my yoga profile
        if (deeplinkModel.hasYogaProfileDeeplink()) {
            YogaProfileFragment.navToThis(
                deeplinkModel.breadcrumb,
                mContext.getString(R.string.my_alvenor_sections_my_yoga_profile)
            )
            deeplinkModel.reset()
        }  // open recommendations
        else if (deeplinkModel.hasRecommendationsDeeplink()) {
            // The suggested list is not fetched here. A local category value of type Proposed with
            // a localized name is built and passed without a breadcrumb.
            val vo = FirestoreCategoryVO()
            vo.type = FirestoreCategoryVO.Type.Proposed
            vo.name = mContext.getString(R.string.main_menu_suggested_videos)
            MyVideosListFragment.navToThis(null, vo)
            deeplinkModel.reset()
        }  // open filters
        else if (deeplinkModel.hasFiltersDeeplink()) {
          FilterMainFragment.navToThis(false)
            deeplinkModel.reset()
        }  // open article by id
        else if (deeplinkModel.hasArticleDeeplink()) {
            val id = deeplinkModel.id
            // onSuccess runs only if the article fetch succeeded. On failure or cancellation
            // nothing is shown and the model is not reset.
            FirestoreArticlesService().getArticle(id).onSuccess { task ->
                val vo = task.result
                ProgramDetailArticleViewBottomSheet.navToThis(
                    deeplinkModel.breadcrumb,
                    vo,
                    null,
                    null
                )
                deeplinkModel.reset()
            }
        }  // open categories
        else if (deeplinkModel.hasCategoriesDeeplink()) {
            val categoryVO =
                categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
            // If the categories model has no AlveNorVideos category, nothing opens and the model
            // is not reset.
            if (categoryVO != null) {
                HomeVideosCategoriesVerticalFragment.navToThis(
                    categoryVO,
                    deeplinkModel.breadcrumb
                )
                deeplinkModel.reset()
            }
        }  // open category by id
        else if (deeplinkModel.hasCategoryDeeplink()) {
            val id = deeplinkModel.id
            // The fetched category is used only for its id. The VO that is shown comes from the
            // categories model, looked up by that id as a string. Navigation needs a match there,
            // but reset runs either way once the fetch has succeeded.
            mFirestoreCategoriesService.getCategory(id).onSuccess { task ->
                val vo = categoriesModel.getCategoryVOWithId(task.result.id.toString())
                if (vo != null)
                    VideoListFragment.navToThis(deeplinkModel.breadcrumb, vo, false)
                deeplinkModel.reset()
            }
        }  // open video by id
        else if (deeplinkModel.hasVideoDeeplink()) {
            val id = deeplinkModel.id
            // A successful fetch can still yield a null video. In that case no sheet opens, but
            // the model is reset anyway.
            FirestoreVideoService.getVideoVO(id).onSuccess { task ->
                val vo: FirestoreVideoVO? = task.result
                if (vo != null) {
                    VideoInfoWithImageBottomSheet.navToThis(
                        deeplinkModel.breadcrumb,
                        vo.videoId.toString(),
                        null,
                        null
                    )
                }
                deeplinkModel.reset()
            }
        }  // open programs
        else if (deeplinkModel.hasProgramsDeeplink()) {
            ProgramCategoriesVerticalFragment.navToThis(deeplinkModel.breadcrumb)
            deeplinkModel.reset()
        }  // open completed user programs
        else if (deeplinkModel.hasCompletedUserProgramsDeeplink()) {
            // The completed and running program lists use the same fragment and differ only by the
            // category type passed in.
            val vo = MyProgramsCategoryVO(MyProgramsCategoryVO.Type.MyCompletedPrograms)
            MyProgramsListFragment.navToThis(deeplinkModel.breadcrumb, vo)
            deeplinkModel.reset()
        }  // open running user programs
        else if (deeplinkModel.hasRunningUserProgramsDeeplink()) {
            val vo = MyProgramsCategoryVO(MyProgramsCategoryVO.Type.MyRunningPrograms)
            MyProgramsListFragment.navToThis(deeplinkModel.breadcrumb, vo)
            deeplinkModel.reset()
        }  // open a program detail
        else if (deeplinkModel.hasProgramDeeplink()) {
            val id: String = deeplinkModel.id
            mProgramsModel.getProgram(id).onSuccess { task ->
                val vo = task.result
                ProgramDetailFragment.navToThis(deeplinkModel.breadcrumb, vo)
                deeplinkModel.reset()
            }
        }  // open a user program
        else if (deeplinkModel.hasUserProgramDeeplink()) {
            val id: String = deeplinkModel.id
            // The program fetched by id is mapped to the user's running program for it. Without
            // one, nothing opens and the model is not reset.
            mProgramsModel.getProgram(id).onSuccess { task ->
                val programVO = task.result
                var userProgramVO: UserProgramVO? =
                    UserProgramsModel.getRunningUserProgramVO(programVO)
                // A null index is passed on as null.
                val index = deeplinkModel.index?.toInt()
                if (userProgramVO != null) {
                    ProgramUnitsFragment.navToThis(deeplinkModel.breadcrumb, userProgramVO, index)
                    deeplinkModel.reset()
                }
            }
        }  // open a user program category article
        else if (deeplinkModel.hasUserProgramArticleDeeplink()) {
            // Capture carries the running user program out of the first continuation into the
            // second, because the second continuation only receives the article task's result.
            val userProgramVOCapture: Capture<UserProgramVO> = Capture()
            val id = deeplinkModel.id
            // onSuccessTask chains the two lookups. The article, keyed by indexTypeId rather than
            // id, is requested only after the program has loaded. A failure in either step skips
            // the final continuation, so no sheet opens and the model is not reset.
            mProgramsModel.getProgram(id).onSuccessTask { task ->
                userProgramVOCapture.set(UserProgramsModel.getRunningUserProgramVO(task.result))
                FirestoreArticlesService().getArticle(deeplinkModel.indexTypeId)
            }.onSuccess { task ->
                val articleVO = task.result
                // This is the value stored by the first step, whatever getRunningUserProgramVO
                // returned. The sheet opens without checking it for null.
                val userProgramVO = userProgramVOCapture.get()
                val index = deeplinkModel.index?.toInt()
                ProgramDetailArticleViewBottomSheet.navToThis(
                    deeplinkModel.breadcrumb,
                    articleVO,
                    userProgramVO,
                    index
                )
                deeplinkModel.reset()
            }
        }  // open a user program category video
        else if (deeplinkModel.hasUserProgramVideosDeeplink()) {
            val userProgramVOCapture: Capture<UserProgramVO> = Capture()
            val id = deeplinkModel.id
            // This is the same two-step chain as the article branch, but the second lookup fetches
            // a video by indexTypeId.
            mProgramsModel.getProgram(id).onSuccessTask { task ->
                userProgramVOCapture.set(UserProgramsModel.getRunningUserProgramVO(task.result))
                FirestoreVideoService.getVideoVO(deeplinkModel.indexTypeId)
            }.onSuccess { task ->
                val videoVO: FirestoreVideoVO? = task.result
                // If the video is null, nothing opens and the model is not reset.
                if (videoVO != null) {
                    val userProgramVO = userProgramVOCapture.get()
                    val index = deeplinkModel.index?.toInt()
                    VideoInfoWithImageBottomSheet.navToThis(
                        deeplinkModel.breadcrumb,
                        videoVO.videoId.toString(),
                        userProgramVO,
                        index
                    )
                    deeplinkModel.reset()
                }
            }
        }  // open my alvenor
        else if (deeplinkModel.hasMyAlveNorDeeplink()) {
            MyAlveNorFragment.navToThis(deeplinkModel.breadcrumb)
            deeplinkModel.reset()
        }  // open purchase
        else if (deeplinkModel.hasPurchaseDeeplink()) {
            PurchaseAboDialogFragment.navToThis(deeplinkModel.breadcrumb, false)
            deeplinkModel.reset()
        }  // open paywall
        else if (deeplinkModel.hasPaywallDeeplink()) {
            // The paywall is delegated to ShowPaywallCommand with only the breadcrumb set. Its
            // returned task is ignored, and reset follows at once.
            ShowPaywallCommand(
                null,
                null,
                null,
                deeplinkModel.breadcrumb
            ).execute()
            deeplinkModel.reset()
        }
        // Completes immediately with a fresh placeholder object, before any asynchronous branch
        // above has finished, so callers cannot wait on the navigation.
        return Task.forResult(Any())
    }
}
