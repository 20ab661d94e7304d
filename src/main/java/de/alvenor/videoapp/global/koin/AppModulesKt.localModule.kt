package de.alvenor.videoapp.global.koin

import com.google.firebase.firestore.FirebaseFirestore

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.auth.domain.OnboardingUseCase
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.IDeepLinkingModel
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.searchFilters.FilterAndSearchUseCase
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.files.IAssetFileReaderService
import de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreFreeUsageOffersService
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.global.services.firestore.IFirestoreStylesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreTeacherService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitStringUtils
import de.alvenor.videoapp.global.util.IWebImageProvider
import de.alvenor.videoapp.googlefit.models.IGoogleFitSessionModel
import de.alvenor.videoapp.home.domain.HomeUseCase
import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
import de.alvenor.videoapp.myAlvenor.domain.MyAlveNorUseCase
import de.alvenor.videoapp.onboarding.domain.IOnboardingQuestionsUseCase
import de.alvenor.videoapp.programs.domain.ProgramUseCase
import de.alvenor.videoapp.programs.models.IProgramsModel
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.purchase.domain.PurchaseItemsUseCase
import de.alvenor.videoapp.purchase.domain.PurchaseUseCase
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.purchasePrompt.PurchasePromptBanner
import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase
import de.alvenor.videoapp.settings.domain.SettingsUseCase
import de.alvenor.videoapp.trial_banner.FreeTrialBanner
import de.alvenor.videoapp.userLists.domain.UserListsUseCase
import de.alvenor.videoapp.video.domain.VideoDetailUseCase
import de.alvenor.videoapp.videoList.domain.VideosListUseCase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Each single is built lazily on its first lookup and then reused for the life of the Koin
 * container. Declaration order here therefore does not matter: a binding may depend on one
 * declared further down.
 */
val localModule = module {

    // The binding is registered under the interface type only. A lookup for the concrete
    // UserProgramsModel class would not match it; dependents must ask for IUserProgramsModel.
    single<IUserProgramsModel> {
        UserProgramsModel(get())
    }

    single<RetrofitStringUtils> {
        RetrofitStringUtils(get())
    }

    // MODELS

    single<FirestoreRecentTeachersModel> {
        FirestoreRecentTeachersModel(get())
    }

    single<FirestoreRecentVideosModel> {
        FirestoreRecentVideosModel(get())
    }

    single<FirestoreRecentNewsModel> {
        FirestoreRecentNewsModel(get())
    }

    single<FirestoreConfigurationsModel> {
        FirestoreConfigurationsModel(get())
    }

    single<IFirestoreVideoService> {
        FirestoreVideoService(get())
    }

    // Services above that take a FirebaseFirestore resolve this entry when they are first built.
    // getInstance returns the instance for the default Firebase app, so it must be initialised
    // before the first lookup.
    single<FirebaseFirestore> {
        FirebaseFirestore.getInstance()
    }

    single<IFirestoreService> {
        FirestoreService(get())
    }

    single<IFirestoreFreeUsageOffersService> {
        FirestoreFreeUsageOffersService(get())
    }

    // SERVICES

    single<IDownloadsService> {
        DownloadsService(get())
    }

    single<IDownloadsModel> {
        DownloadsModel(get())
    }

    single<IAssetFileReaderService> {
        AssetFileReaderService(get())
    }

    single<ISessionModel> {
        SessionModel(get())
    }

    single<ICategoriesModel> {
        CategoriesModel(get())
    }

    single<FilterVideosAndProgrammesModel> {
        FilterVideosAndProgrammesModel(get())
    }

    single<IVideosModel> {
        VideosModel(get())
    }

    single<IPurchaseModel> {
        PurchaseModel(get())
    }

    single<IDeepLinkingModel> {
        DeepLinkingModel(get())
    }

    single<IProgramsModel> {
        ProgramsModel(get())
    }

    single<PersistentDataUtil> {
        PersistentDataUtil(get())
    }

    single<SettingsUseCase> {
        SettingsUseCase(get())
    }

    single<SettingsDetailsUseCase> {
        SettingsDetailsUseCase(get())
    }


    // HELPERS

    single<InternationalizationManager> {
        InternationalizationManager(get())
    }

    single<IWebImageProvider> {
        // androidContext() throws unless Koin was started with an Android context. The context is
        // then shared by every single that uses it.
        WebImageProvider(androidContext())
    }

    single<SubscriptionManager> {
        SubscriptionManager(androidContext())
    }

    single<IConnectivityModel> {
        ConnectivityModel(androidContext())
    }

    single<IFirestoreTeacherService> {
        FirestoreTeacherService(get())
    }

    single<IFirestoreStylesService> {
        FirestoreStylesService(get())
    }

    single<IFirestoreCategoriesService> {
        FirestoreCategoriesService(get())
    }

    single<IGoogleFitSessionModel> {
        GoogleFitSessionModel(get())
    }

    // USE CASES

    single<HomeUseCase> {
        // Each get() is resolved by the type of the constructor parameter in that position. A
        // parameter type with no binding fails on the first lookup of this use case, not when the
        // module is loaded.
        HomeUseCase(
            get(),
            get(),
            get(),
            get()
        )
    }

    single<FilterAndSearchUseCase> {
        FilterAndSearchUseCase(get(), get())
    }

    single<VideosListUseCase> {
        VideosListUseCase(
            get(),
            get(),
            get()
        )
    }

    single<VideoDetailUseCase> {
        VideoDetailUseCase(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    single<ProgramUseCase> {
        ProgramUseCase(
            get(),
            get(),
            get(),
            get()
        )
    }

    single<PurchaseUseCase> {
        PurchaseUseCase(
            get()
        )
    }

    single<PurchaseItemsUseCase> {
        PurchaseItemsUseCase(
            get(),
            get(),
            get()
        )
    }

    single<MyAlveNorUseCase> {
        MyAlveNorUseCase(
            get(),
            get(),
            get()
        )
    }

    single<OnboardingUseCase> {
        OnboardingUseCase(
            get(),
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    single<UserListsUseCase> {
        UserListsUseCase(
            get()
        )
    }

    single<IOnboardingQuestionsUseCase> {
        OnboardingQuestionsUseCase(get(), get(), get())
    }

    // This is one app-wide scope shared by every consumer that takes a CoroutineScope. Work runs
    // on the main thread unless a caller switches dispatcher. Because the parent is a plain Job,
    // an uncaught failure in one child cancels the Job and every other child, and later launches
    // in this scope do not start.
    single<CoroutineScope> {
        CoroutineScope(Dispatchers.Main + Job())
    }

    // Both banners resolve their dependencies by type, including the shared CoroutineScope if they
    // take one.
    single<FreeTrialBanner> {
        FreeTrialBanner(get(), get())
    }

    single<PurchasePromptBanner> {
        PurchasePromptBanner(get(), get())
    }

    single<ISubscriptionOfferEligibilityManager> {
        SubscriptionOfferEligibilityManager(get(), get(), get())
    }
}
