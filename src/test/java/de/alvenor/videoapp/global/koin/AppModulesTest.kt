/*
 * Resolves every class name in a fixed list from the Koin container the test application starts,
 * and reports all failures in one run. The names come from a multi-line string, one fully
 * qualified name per line after trimIndent. Class.forName turns each name into a Class, and
 * KoinJavaComponent.get asks the running container for an instance of it. Failures are collected
 * instead of thrown, so one run shows every unresolved type. The list does not follow the code by
 * itself: a new injected type has to be added by hand before this test covers it.
 */
package de.alvenor.videoapp.global.koin

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/** The graph the Application starts resolves every type the code asks Koin for (get, inject, viewModel). */
@RunWith(RobolectricTestRunner::class)
class AppModulesTest {

    // Collected once from src/main/java with grep over get/inject/viewModel/getViewModel/KoinJavaComponent calls.
    private val injected = """
        android.content.Context
        com.google.firebase.firestore.FirebaseFirestore
        de.alvenor.videoapp.auth.model.ISessionModel
        de.alvenor.videoapp.auth.viewModel.OnboardingViewModel
        de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
        de.alvenor.videoapp.downloads.interfaces.IDownloadsService
        de.alvenor.videoapp.global.helper.PersistentDataUtil
        de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel
        de.alvenor.videoapp.global.model.ICategoriesModel
        de.alvenor.videoapp.global.model.IDeepLinkingModel
        de.alvenor.videoapp.global.model.IServerDeliveredVideosModel
        de.alvenor.videoapp.global.model.IVideosModel
        de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
        de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
        de.alvenor.videoapp.global.services.IApiRequestService
        de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
        de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService
        de.alvenor.videoapp.global.services.firestore.IFirestoreService
        de.alvenor.videoapp.global.services.firestore.IFirestoreStylesService
        de.alvenor.videoapp.global.services.firestore.IFirestoreTeacherService
        de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
        de.alvenor.videoapp.global.services.i18n.InternationalizationManager
        de.alvenor.videoapp.global.services.networking.retrofit.RetroRepository
        de.alvenor.videoapp.global.services.networking.retrofit.RetrofitService
        de.alvenor.videoapp.global.tracking.TrackingHelper
        de.alvenor.videoapp.global.util.IWebImageProvider
        de.alvenor.videoapp.googlefit.models.IGoogleFitSessionModel
        de.alvenor.videoapp.home.domain.HomeUseCase
        de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
        de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
        de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
        de.alvenor.videoapp.home.viewModel.HomeViewModel
        de.alvenor.videoapp.myAlvenor.viewModel.MyAlveNorViewModel
        de.alvenor.videoapp.myprofile.presentation.viewModel.YogaProfileViewModel
        de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
        de.alvenor.videoapp.programs.models.IProgramsModel
        de.alvenor.videoapp.programs.models.IUserProgramsModel
        de.alvenor.videoapp.programs.viewModel.ProgramViewModel
        de.alvenor.videoapp.purchase.model.IPurchaseModel
        de.alvenor.videoapp.purchase.util.SubscriptionManager
        de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel
        de.alvenor.videoapp.purchase.viewModel.PurchaseViewModel
        de.alvenor.videoapp.purchasePrompt.PurchasePromptBanner
        de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase
        de.alvenor.videoapp.settings.domain.SettingsUseCase
        de.alvenor.videoapp.settings.model.ISettingsRepository
        de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel
        de.alvenor.videoapp.settings.viewModel.SettingsUserDataViewModel
        de.alvenor.videoapp.settings.viewModel.SettingsViewModel
        de.alvenor.videoapp.trial_banner.FreeTrialBanner
        de.alvenor.videoapp.userLists.domain.UserListsUseCase
        de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
        de.alvenor.videoapp.video.viewModel.VideoDetailViewModel
        de.alvenor.videoapp.videoList.viewModel.VideosViewModel
        de.telbenor.models.IConnectivityModel
        kotlinx.coroutines.CoroutineScope
    """.trimIndent().lines()

    /**
     * Each name is checked independently, so one broken definition does not hide the others.
     */
    @Test
    fun everyInjectedTypeResolves() {
        // A success maps to null and is dropped. A failure, including a ClassNotFoundException
        // from a renamed class, becomes one line with the name, the exception and its innermost
        // cause. generateSequence follows cause until it returns null, and last() takes the
        // deepest one, so a wrapped error shows both its outer and its root exception.
        val failures = injected.mapNotNull { name ->
            runCatching { KoinJavaComponent.get<Any>(Class.forName(name)) }.exceptionOrNull()?.let { "$name: $it <- ${generateSequence(it) { e -> e.cause }.last()}" }
        }
        // Comparing the joined lines with an empty string, instead of checking for emptiness,
        // makes the failure message print every unresolved type.
        assertEquals("", failures.joinToString("\n"))
    }
}
