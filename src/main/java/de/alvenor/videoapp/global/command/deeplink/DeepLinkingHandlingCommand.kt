/*
 * Routes an incoming app link or deep link, held in a shared deep-link model, to the screen it
 * names. execute runs the model's has...Deeplink checks in a fixed order and calls the first
 * matching handler, which reads the link's id, index, breadcrumb or raw uri from that same model.
 * A handler opens a screen at once, opens it after a fixed delay in a main-thread coroutine, or
 * fetches data through Bolts tasks and opens the screen in the callback. Every handler returns an
 * already completed Task, so the caller cannot tell when navigation happens. Calling reset on the
 * model marks the link as handled, and handlers whose work finishes later usually do that from
 * their callbacks.
 */
package de.alvenor.videoapp.global.command.deeplink

import android.content.Context
import android.util.Log

import bolts.Capture
import bolts.Task

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.command.video.ShowPaywallCommand
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.IDeepLinkingModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.searchFilters.fragment.FilterMainFragment
import de.alvenor.videoapp.global.services.firestore.FirestoreArticlesService
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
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
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.vos.ArticleVO
import de.alvenor.videoapp.programs.vos.UserProgramVO
import de.alvenor.videoapp.purchase.SubscriptionPurchaseDialogFragment
import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase
import de.alvenor.videoapp.settings.view.details.ImprintFragment
import de.alvenor.videoapp.settings.view.details.LanguageDetailsFragment
import de.alvenor.videoapp.settings.view.details.ProfileDetailsFragment
import de.alvenor.videoapp.settings.view.details.TermsAndConditionsFragment
import de.alvenor.videoapp.settings.view.fragments.SettingsDialogFragment
import de.alvenor.videoapp.userLists.domain.UserListsUseCase
import de.alvenor.videoapp.userLists.views.fragment.UserListDetailsFragment
import de.alvenor.videoapp.userLists.views.fragment.UserListsFragment
import de.alvenor.videoapp.video.bottomsheets.VideoDetailsBottomSheetFragment
import de.alvenor.videoapp.video.bottomsheets.VideoInfoWithImageBottomSheet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.koin.java.KoinJavaComponent

/**
 * Each instance reads all link data from the shared deep-link model rather than from constructor
 * arguments, so the model must already hold the link when execute is called. The context is used
 * only for string lookups, service calls and opening the support link.
 */
class DeepLinkingHandlingCommand(private val context: Context) : ACommand<Any>() {

    companion object {
        /**
         * Pause before a screen opens from a coroutine on the main dispatcher, presumably to let
         * an earlier screen transition finish. Every delayed handler here waits this long once.
         */
        const val TRANSITIONS_DELAY_IN_MS = 800L
    }

    /**
     * These dependencies are resolved from Koin eagerly, when the command is constructed, so each
     * one must already be registered by then.
     */
    private val deeplinkModel: IDeepLinkingModel = KoinJavaComponent.get(IDeepLinkingModel::class.java)
    private val categoriesModel: ICategoriesModel = KoinJavaComponent.get(ICategoriesModel::class.java)

    private val firestoreCategoriesService: IFirestoreCategoriesService =
        KoinJavaComponent.get(IFirestoreCategoriesService::class.java)
    private val programsModel: IProgramsModel = KoinJavaComponent.get(IProgramsModel::class.java)
    /**
     * The value is typed as the concrete FirestoreVideoService but looked up under the interface,
     * so the instance bound to IFirestoreVideoService must be of that concrete class.
     */
    private val firestoreVideoService: FirestoreVideoService =
        KoinJavaComponent.get(IFirestoreVideoService::class.java)
    private val userListsUseCase: UserListsUseCase = KoinJavaComponent.get(UserListsUseCase::class.java)
    private val settingsDetailsUseCase: SettingsDetailsUseCase =
        KoinJavaComponent.get(SettingsDetailsUseCase::class.java)

    /**
     * Resolved lazily, so Koin looks it up on first use, which happens only in the user-program
     * handlers.
     */
    private val userProgramsModel: IUserProgramsModel by KoinJavaComponent.inject(IUserProgramsModel::class.java)

    override fun execute(): Task<Any> {
        Log.d("link_params", "appLink/DeepLink uri: ${deeplinkModel.uri}")

        // Only the first check that returns true runs. If two checks can both match one link,
        // moving a branch changes which screen opens, for example categories before category or
        // programs before program.
        return when {
            deeplinkModel.hasYogaProfileDeeplink() -> {
                handleYogaProfileDeeplink()
            }
            deeplinkModel.hasRecommendationsDeeplink() -> {
                handleRecommendationsDeeplink()
            }
            deeplinkModel.hasFiltersDeeplink() -> {
                handleFiltersDeeplink()
            }
            deeplinkModel.hasArticleDeeplink() -> {
                handleArticleDeeplink()
            }
            deeplinkModel.hasCategoriesDeeplink() -> {
                handleCategoriesDeeplink()
            }
            deeplinkModel.hasCategoryDeeplink() -> {
                handleCategoryDeeplink()
            }
            deeplinkModel.hasVideoDeeplink() -> {
                handleVideoDeeplink()
            }
            deeplinkModel.hasProgramsDeeplink() -> {
                handleProgramsDeeplink()
            }
            deeplinkModel.hasCompletedUserProgramsDeeplink() -> {
                handleUserProgramsCompletedDeeplink()
            }
            deeplinkModel.hasRunningUserProgramsDeeplink() -> {
                handleUserProgramsRunningDeeplink()
            }
            deeplinkModel.hasProgramDeeplink() -> {
                handleProgramDeeplink()
            }
            deeplinkModel.hasUserProgramDeeplink() -> {
                handleUserProgramDeeplink()
            }
            deeplinkModel.hasUserProgramArticleDeeplink() -> {
                handleUserProgramArticleDeeplink()
            }
            deeplinkModel.hasUserProgramVideosDeeplink() -> {
                handleUserProgramVideosDeeplink()
            }
            deeplinkModel.hasMyAlveNorDeeplink() -> {
                handleMyAlveNorDeeplink()
            }
            deeplinkModel.hasPurchaseDeeplink() -> {
                handlePurchaseDeeplink()
            }
            deeplinkModel.hasPaywallDeeplink() -> {
                handlePaywallDeeplink()
            }
            deeplinkModel.hasHomePageDeeplink() -> {
                handleHomePageDeeplink()
            }
            deeplinkModel.hasUserListsDeeplink() -> {
                handleUserListsDeeplink()
            }
            deeplinkModel.hasUserProfileDeeplink() -> {
                handleSettingsAndProfileDeeplink()
            }
            deeplinkModel.hasUserProfileViaMyAlveNorDeeplink() -> {
                handleUserListsViaMyAlveNorDeeplink()
            }
            deeplinkModel.hasLanguageDeeplink() -> {
                handleLanguageDeeplink()
            }
            deeplinkModel.hasContactDeeplink() -> {
                handleContactDeeplink()
            }
            deeplinkModel.hasImprintDeeplink() -> {
                handleImprintDeeplink()
            }
            deeplinkModel.hasDataPrivacyDeeplink() -> {
                handleDataPrivacyDeeplink()
            }
            deeplinkModel.hasTermsAndConditionsDeeplink() -> {
                handleTermsAndConditionsDeeplink()
            }
            deeplinkModel.hasFavoritesDeeplink() -> {
                handleFavoritesDeeplink()
            }
            else -> {
                // When no check matches, nothing opens and the model is left as it is.
                Task.forResult(Any())
            }
        }
    }

    private fun handleYogaProfileDeeplink(): Task<Any> {
        // The coroutine runs on GlobalScope, so it is not cancelled when this command or any
        // screen goes away. It still navigates after the delay.
        GlobalScope.launch(Dispatchers.Main) {
            delay(TRANSITIONS_DELAY_IN_MS)
            YogaProfileFragment.navToThis(
                deeplinkModel.breadcrumb,
                context.getString(R.string.my_alvenor_sections_my_yoga_profile)
            )
        }

        // The model is reset at once, before the delayed navigation runs.
        return resetAndReturn()
    }

    private fun handleRecommendationsDeeplink(): Task<Any> {
        // The category is built locally instead of loaded from the categories model. Its type
        // selects the recommended list and its name supplies the localized title.
        val categoryVO = FirestoreCategoryVO().apply {
            type = FirestoreCategoryVO.Type.Recommended
            name = context.getString(R.string.main_menu_suggested_videos)
        }
        // Opens immediately, with a null breadcrumb.
        MyVideosListFragment.navToThis(
            null,
            categoryVO
        )

        return resetAndReturn()
    }

    private fun handleFiltersDeeplink(): Task<Any> {
        GlobalScope.launch(Dispatchers.Main) {
            delay(TRANSITIONS_DELAY_IN_MS)
            FilterMainFragment.navToThis(false)
        }

        return resetAndReturn()
    }

    private fun handleArticleDeeplink(): Task<Any> {
        // With an id, the fetched article opens and the model is reset only inside the success
        // callback. If the fetch fails, the onSuccess block is skipped and the model keeps its
        // link. Without an id the link is simply cleared.
        deeplinkModel.id?.let { articleId ->
            FirestoreArticlesService().getArticle(articleId).onSuccess {
                val articleVO = it.result
                ProgramDetailArticleViewBottomSheet.navToThis(
                    deeplinkModel.breadcrumb,
                    articleVO,
                    null,
                    null
                )

                return@onSuccess resetAndReturn()
            }

            return Task.forResult(Any())
        }

        return resetAndReturn()
    }

    private fun handleCategoriesDeeplink(): Task<Any> {
        // If the model has no AlveNorVideos category, nothing opens and the model is not reset.
        // Otherwise the reset result inside let is dropped, and the method still returns its own
        // completed task.
        categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
            ?.let { categoryVO ->
                HomeVideosCategoriesVerticalFragment.navToThis(
                    categoryVO,
                    deeplinkModel.breadcrumb
                )
                resetAndReturn()
            }
        return Task.forResult(Any())
    }

    /**
     * Finds the category whose ids list contains the link's id and passes that category's own id
     * to the category browser. For example, a link id "b" that matches a category with ids
     * ["a","b"] and id 5 becomes "5". An unmatched id, or an empty or missing result, is passed
     * through unchanged.
     */
    private fun handleCategoryDeeplink(): Task<Any> {
        // continueWith runs whether the fetch succeeded or failed, so the lookup below has to cope
        // with a null result.
        firestoreCategoriesService.getCategories().continueWith {
            // A link without an id is cleared without fetching any navigation target.
            var categoryId: String = deeplinkModel.id ?: return@continueWith resetAndReturn()

            val categoryVO = it.result?.firstOrNull { category ->
                category.ids?.contains(categoryId) == true
            }

            categoryId = categoryVO?.id?.toString() ?: categoryId

            // The AlveNorVideos category is the root screen the category id opens in. Without it,
            // the link is cleared and nothing opens.
            val categoryVoByType =
                categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
                    ?: return@continueWith resetAndReturn()

            HomeVideosCategoriesVerticalFragment.navToThis(
                categoryVoByType,
                deeplinkModel.breadcrumb,
                categoryId
            )

            return@continueWith resetAndReturn()
        }

        return Task.forResult(Any())
    }

    private fun handleHomePageDeeplink(): Task<Any> {
        // Matching uses substrings of the lowercased full uri, checked in this order, so a uri
        // containing several of these keywords opens only the first one's screen.
        val url = "${deeplinkModel.uri}".lowercase()

        if (url.contains("meine-favoriten"))
            handleFavoritesDeeplink()
        else if (url.contains("zuletzt-gesehen"))
            // The values 2 and 3 are passed to MyAlveNorFragment as they stand. A uri with none of
            // the three keywords opens nothing but is still cleared.
            MyAlveNorFragment.navToThis(deeplinkModel.breadcrumb, 2)
        else if (url.contains("gut-bewertet"))
            MyAlveNorFragment.navToThis(deeplinkModel.breadcrumb, 3)

        return resetAndReturn()
    }

    /**
     * Same pattern as the article handler: fetch by id, navigate in the success callback, then
     * reset. If the fetched video is null, nothing opens but the link is still cleared.
     */
    private fun handleVideoDeeplink(): Task<Any> {
        deeplinkModel.id?.let { videoId ->
            firestoreVideoService.getVideoVO(context, videoId).onSuccess {
                val video = it.result

                if (video != null) {
                    VideoDetailsBottomSheetFragment.navToThis(
                        deeplinkModel.breadcrumb,
                        "${video.videoId}",
                        it.result,
                        null,
                        null,
                    )
                }
                return@onSuccess resetAndReturn()
            }

            return Task.forResult(Any())
        }

        return resetAndReturn()
    }

    private fun handleProgramsDeeplink(): Task<Any> {
        ProgramCategoriesVerticalFragment.navToThis(
            deeplinkModel.breadcrumb,
            context.getString(R.string.title_yoga_programs)
        )

        return resetAndReturn()
    }

    private fun handleUserProgramsCompletedDeeplink(): Task<Any> {
        // The completed and running handlers differ only in the MyProgramsCategoryVO type they
        // pass to the same list screen.
        val categoryVO = MyProgramsCategoryVO(MyProgramsCategoryVO.Type.MyCompletedPrograms)

        MyProgramsListFragment.navToThis(deeplinkModel.breadcrumb, categoryVO)

        return resetAndReturn()
    }

    private fun handleUserProgramsRunningDeeplink(): Task<Any> {
        val categoryVO = MyProgramsCategoryVO(MyProgramsCategoryVO.Type.MyRunningPrograms)

        MyProgramsListFragment.navToThis(deeplinkModel.breadcrumb, categoryVO)

        return resetAndReturn()
    }

    /**
     * Fetches the program by the link id and opens its detail page in the success callback, which
     * also resets the model. A failed fetch skips that callback and leaves the link in the model.
     */
    private fun handleProgramDeeplink(): Task<Any> {
        deeplinkModel.id?.let { programId ->
            programsModel.getProgram(context, programId).onSuccess {
                val programVO = it.result

                ProgramDetailFragment.navToThis(
                    deeplinkModel.breadcrumb,
                    programVO
                )
                return@onSuccess resetAndReturn()
            }

            return Task.forResult(Any())
        }

        return resetAndReturn()
    }

    private fun handleUserProgramDeeplink(): Task<Any> {
        deeplinkModel.id?.let { programId ->
            programsModel.getProgram(context, programId).onSuccess {
                val programVO = it.result

                // The program screen opens only if the user has a running instance of this
                // program. If not, nothing opens, but the model is still reset below.
                userProgramsModel.getRunningUserProgramVO(programVO)?.let { userProgram ->
                    ProgramUnitsFragment.navToThis(
                        deeplinkModel.breadcrumb,
                        userProgram,
                        deeplinkModel.index?.toInt(),
                        categoryVO = categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.AlveNorVideos)
                    )
                }
                return@onSuccess resetAndReturn()
            }

            return Task.forResult(Any())
        }

        return resetAndReturn()
    }

    private fun handleUserProgramArticleDeeplink(): Task<Any> {
        // The user program is found in the first task step but needed in the second. Capture
        // carries it between the two separate lambdas, and it may hold null, which is passed on
        // unchanged.
        val tempUserVO = Capture<UserProgramVO?>()

        deeplinkModel.id?.let { programId ->
            programsModel.getProgram(context, programId).onSuccessTask {
                val programVO = it.result

                tempUserVO.set(userProgramsModel.getRunningUserProgramVO(programVO))

                // A missing article id turns the chain into a faulted task. The following
                // onSuccess block is then skipped, so no article opens and the model is not reset.
                val articleId: String = deeplinkModel.indexTypeId
                    ?: return@onSuccessTask Task.forError<ArticleVO>(null)
                // Returning a task from onSuccessTask makes the next step wait for the article
                // fetch rather than for the program fetch.
                return@onSuccessTask FirestoreArticlesService().getArticle(articleId)

            }.onSuccess {
                // A null article ends the chain with a reset and no navigation.
                val articleVO = it.result ?: return@onSuccess resetAndReturn()

                ProgramDetailArticleViewBottomSheet.navToThis(
                    deeplinkModel.breadcrumb,
                    articleVO,
                    tempUserVO.get(),
                    deeplinkModel.index?.toInt()
                )

                return@onSuccess resetAndReturn()
            }

            return Task.forResult(Any())
        }

        return resetAndReturn()
    }

    private fun handleUserProgramVideosDeeplink(): Task<Any> {
        val tempUserVO = Capture<UserProgramVO?>()

        deeplinkModel.id?.let { programId ->
            programsModel.getProgram(context, programId).onSuccessTask {
                val programVO = it.result

                // Same two-step chain as the article variant: the program fetch supplies the
                // running user program, and the link's indexTypeId names the video to load.
                tempUserVO.set(userProgramsModel.getRunningUserProgramVO(programVO = programVO))

                val videoId: String = deeplinkModel.indexTypeId ?: return@onSuccessTask null
                return@onSuccessTask firestoreVideoService.getVideoVO(context, videoId)

            }.onSuccess {
                // The bottom sheet receives only the video id as a string, not the fetched video
                // object.
                val videoVO = it.result ?: return@onSuccess resetAndReturn()

                VideoInfoWithImageBottomSheet.navToThis(
                    deeplinkModel.breadcrumb,
                    "${videoVO.videoId}",
                    tempUserVO.get(),
                    deeplinkModel.index?.toInt()
                )

                return@onSuccess resetAndReturn()
            }

            return Task.forResult(Any())
        }

        return resetAndReturn()
    }

    private fun handleMyAlveNorDeeplink(): Task<Any> {
        // Unlike the home-page handler, this matches on the uri as it stands, without lowercasing
        // it, so the keyword check is case-sensitive.
        val url = "${deeplinkModel.uri}"

        var onSuccessTask: Task<Any>? = null

        // targetVideoListIndex is 0 when the link carries any id and null otherwise. The value of
        // the id does not matter here.
        MyAlveNorFragment.navToThis(
            breadcrumb = deeplinkModel.breadcrumb,
            targetVideoListIndex = deeplinkModel.id?.let { 0 }
        )

        if (url.contains("meine-liste")) {
            // For a uri such as ".../meine-liste/42", this yields "42". A non-numeric or
            // out-of-range number gives null from toIntOrNull, and only My AlveNor opens.
            val id = extractNumberAtPrefixOfUri(url)

            id?.toIntOrNull()?.let { userListId ->
                GlobalScope.launch(Dispatchers.Main) {
                    delay(TRANSITIONS_DELAY_IN_MS)

                    // This runs 800 ms after My AlveNor opens, and the list details inside wait a
                    // further 800 ms. The details screen therefore appears about 1600 ms after the
                    // link is handled.
                    val userListTask = handleUserListsDeeplink(userListId)

                    userListTask.continueWith {
                        return@continueWith resetAndReturn()
                    }
                }

                // When a list id was found, the returned task is left unreset, because the delayed
                // user-list flow clears the model after it finishes.
                onSuccessTask = Task.forResult(Any())
            }

            // Covers the case where "meine-liste" is present but no usable list id was found, so
            // the link is cleared right away.
            if (onSuccessTask == null) {
                onSuccessTask = resetAndReturn()
            }
        } else {
            onSuccessTask = resetAndReturn()
        }

        return onSuccessTask
    }

    private fun handlePurchaseDeeplink(): Task<Any> {
        SubscriptionPurchaseDialogFragment.navToThis(
            breadcrumb = deeplinkModel.breadcrumb
        )

        return resetAndReturn()
    }

    private fun handlePaywallDeeplink(): Task<Any> {
        // The three nulls are passed to ShowPaywallCommand as they stand; only the breadcrumb
        // comes from the link.
        ShowPaywallCommand(
            null,
            null,
            null,
            deeplinkModel.breadcrumb
        ).execute().continueWith {
            return@continueWith resetAndReturn()
        }

        return Task.forResult(Any())
    }

    /**
     * targetListId lets the My AlveNor handler choose the list. Otherwise the link id is parsed:
     * "7" gives 7, while a missing or non-numeric id gives 0, and the list overview opens without
     * details.
     */
    private fun handleUserListsDeeplink(targetListId: Int? = null): Task<Any> {
        categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.UserFavorites)?.let { favoritesCategoryVO ->
            UserListsFragment.navToThis(
                deeplinkModel.breadcrumb,
                favoritesCategoryVO,
            )

            // Only a positive id opens the details screen. Zero and negative values stop at the
            // overview.
            val userListId = targetListId ?: (deeplinkModel.id?.toIntOrNull() ?: 0)

            if (userListId > 0) {
                GlobalScope.launch(Dispatchers.Main) {
                    delay(TRANSITIONS_DELAY_IN_MS)
                    // If the use case returns no task, the details screen never opens and this
                    // branch does not reset the model.
                    userListsUseCase.getUserListItems(userListId)?.let { userListItems ->
                        userListItems.continueWith {
                            // This continuation runs after success or failure. It reads
                            // createdPlace from the result without a null check.
                            val response = it.result
                            UserListDetailsFragment.navToThis(
                                response,
                                deeplinkModel.breadcrumb,
                                favoritesCategoryVO,
                                createdPlace = response.createdPlace
                            )
                        }

                        // This reset runs once the items task has been created, not after the
                        // details screen opens.
                        resetAndReturn()
                    }
                }
            }

            // A positive id leaves the reset to the coroutine above, and any other id clears the
            // link now. A missing favorites category also clears it, via the elvis branch.
            return if (userListId > 0) Task.forResult(Any()) else resetAndReturn()
        } ?: return resetAndReturn()
    }

    private fun handleFavoritesDeeplink(): Task<Any> {
        // Opens the user lists screen on its first list (index 0). Whether or not the favorites
        // category exists, the model ends up reset.
        categoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.UserFavorites)?.let { favoritesCategoryVO ->
            UserListsFragment.navToThis(
                deeplinkModel.breadcrumb,
                favoritesCategoryVO,
                targetVideoListIndex = 0
            )

            resetAndReturn()
            return resetAndReturn()
        }

        return resetAndReturn()
    }

    private fun handleSettingsAndProfileDeeplink(): Task<Any> {
        // Opens settings with a null argument after the standard delay. The model is cleared
        // immediately, not after navigation.
        GlobalScope.launch(Dispatchers.Main) {
            delay(TRANSITIONS_DELAY_IN_MS)
            SettingsDialogFragment.navToThis(null)
        }

        return resetAndReturn()
    }

    private fun handleUserListsViaMyAlveNorDeeplink(): Task<Any> {
        // Reads the "next" query parameter of the link, which decides whether the flow continues
        // past My AlveNor.
        val nextDestination = this.getNextDestinationFromParams()
        deeplinkModel.indexTypeId

        MyAlveNorFragment.navToThis(deeplinkModel.breadcrumb)

        // Only "mein-konto" leads further; for any other value, only My AlveNor opens and the
        // model is not reset here.
        if (nextDestination == "mein-konto") {
            GlobalScope.launch(Dispatchers.Main) {
                delay(TRANSITIONS_DELAY_IN_MS)
                ProfileDetailsFragment.navToThis(
                    deeplinkModel.breadcrumb,
                    context.getString(R.string.settings_section_my_profile_data)
                )

                // The reset happens inside the coroutine, after the profile screen opens, so the
                // returned task below is left unreset.
                resetAndReturn()
            }
        }

        return Task.forResult(Any())
    }

    /**
     * The title is resolved from the use case's string resource id. With no resource id, null is
     * passed as the title. asStandAloneInstance is true for every settings page opened from a
     * link.
     */
    private fun handleTermsAndConditionsDeeplink(): Task<Any> {
        TermsAndConditionsFragment.navToThis(
            breadcrumb = deeplinkModel.breadcrumb,
            title = settingsDetailsUseCase.getTermsAndConditionsData().titleStringResource?.let {
                context.getString(it)
            },
            asStandAloneInstance = true
        )

        return resetAndReturn()
    }

    private fun handleImprintDeeplink(): Task<Any> {
        ImprintFragment.navToThis(
            breadcrumb = deeplinkModel.breadcrumb,
            title = settingsDetailsUseCase.getImprintsData().titleStringResource?.let {
                context.getString(it)
            },
            asStandAloneInstance = true
        )

        return resetAndReturn()
    }

    private fun handleDataPrivacyDeeplink(): Task<Any> {
        // Terms and conditions and privacy fragment are the same
        TermsAndConditionsFragment.navToThis(
            breadcrumb = deeplinkModel.breadcrumb,
            title = settingsDetailsUseCase.getPrivacyData().titleStringResource?.let {
                context.getString(it)
            },
            asStandAloneInstance = true
        )

        return resetAndReturn()
    }

    /**
     * The support link opens through the use case after the standard delay, while the model is
     * cleared at once.
     */
    private fun handleContactDeeplink(): Task<Any> {
        GlobalScope.launch(Dispatchers.Main) {
            delay(TRANSITIONS_DELAY_IN_MS)
            settingsDetailsUseCase.openYESupportLink(context)
        }

        return resetAndReturn()
    }

    /**
     * Unlike the contact handler, this resets the model inside the coroutine after the screen
     * opens, and returns an unreset completed task.
     */
    private fun handleLanguageDeeplink(): Task<Any> {
        GlobalScope.launch(Dispatchers.Main) {
            delay(TRANSITIONS_DELAY_IN_MS)
            LanguageDetailsFragment.navToThis(
                currentNavigationStack = deeplinkModel.breadcrumb,
                title = settingsDetailsUseCase.getLanguageData().titleStringResource?.let {
                    context.getString(it)
                },
                asStandAloneInstance = true
            )
            resetAndReturn()
        }

        return Task.forResult(Any())
    }

    /**
     * Clears the model so that a later execute call does not handle the same link again. The
     * returned task carries a placeholder Any and is already complete.
     */
    private fun resetAndReturn(): Task<Any> {
        deeplinkModel.reset()
        return Task.forResult(Any())
    }

    private fun getNextDestinationFromParams(): String? {
        // Strips every "%2" and "/" from the parameter, so "/mein-konto/" becomes "mein-konto".
        // Returns null when the uri or the parameter is missing.
        return deeplinkModel.uri?.getQueryParameter("next")?.replace("%2", "")?.replace("/", "")
    }

    /**
     * Extracts the last number that directly follows a "/" in the given string. Used for deeplink params.
     */
    private fun extractNumberAtPrefixOfUri(input: String?): String? {
        if (input == null) return null
        // The greedy ".*" makes the match land on the last "/" that is followed by a digit.
        // "a/12/b" gives "12", "a/meine-liste/42" gives "42", and "a/12x" gives "12", because find
        // does not need to reach the end of the string.
        val pattern = """.*/(\d+)""".toRegex()
        val matchResult = pattern.find(input)
        // Returns null when no "/" is followed by a digit.
        return matchResult?.groups?.get(1)?.value
    }
}
