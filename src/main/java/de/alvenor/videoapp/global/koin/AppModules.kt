package de.alvenor.videoapp.global.koin

import com.google.firebase.firestore.FirebaseFirestore
import de.alvenor.videoapp.auth.domain.OnboardingUseCase
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.viewModel.OnboardingViewModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.IDeepLinkingModel
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.searchFilters.FilterAndSearchUseCase
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.files.IAssetFileReaderService
import de.alvenor.videoapp.global.services.firestore.FirestoreCategoriesService
import de.alvenor.videoapp.global.services.firestore.FirestoreService
import de.alvenor.videoapp.global.services.firestore.FirestoreStylesService
import de.alvenor.videoapp.global.services.firestore.FirestoreTeacherService
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreFreeUsageOffersService
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.global.services.firestore.IFirestoreStylesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreTeacherService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitStringUtils
import de.alvenor.videoapp.global.tracking.GdprConsentManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.tracking.TrackingManager
import de.alvenor.videoapp.global.tracking.tracker.FacebookTracker
import de.alvenor.videoapp.global.tracking.tracker.FirebaseTracker
import de.alvenor.videoapp.global.tracking.tracker.LeanplumTracker
import de.alvenor.videoapp.global.tracking.tracker.MixpanelTracker
import de.alvenor.videoapp.global.tracking.tracker.TrackerData
import de.alvenor.videoapp.global.util.IWebImageProvider
import de.alvenor.videoapp.global.util.WebImageProvider
import de.alvenor.videoapp.googlefit.models.GoogleFitSessionModel
import de.alvenor.videoapp.googlefit.models.IGoogleFitSessionModel
import de.alvenor.videoapp.home.domain.HomeUseCase
import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel
import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.myAlvenor.domain.MyAlveNorUseCase
import de.alvenor.videoapp.myAlvenor.viewModel.MyAlveNorViewModel
import de.alvenor.videoapp.myprofile.presentation.viewModel.YogaProfileViewModel
import de.alvenor.videoapp.onboarding.domain.IOnboardingQuestionsUseCase
import de.alvenor.videoapp.onboarding.domain.OnboardingQuestionsUseCase
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
import de.alvenor.videoapp.programs.domain.ProgramUseCase
import de.alvenor.videoapp.programs.models.IProgramsModel
import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.viewModel.ProgramViewModel
import de.alvenor.videoapp.purchase.domain.PurchaseItemsUseCase
import de.alvenor.videoapp.purchase.domain.PurchaseUseCase
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel
import de.alvenor.videoapp.purchase.viewModel.PurchaseViewModel
import de.alvenor.videoapp.purchasePrompt.PurchasePromptBanner
import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase
import de.alvenor.videoapp.settings.domain.SettingsUseCase
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel
import de.alvenor.videoapp.settings.viewModel.SettingsUserDataViewModel
import de.alvenor.videoapp.settings.viewModel.SettingsViewModel
import de.alvenor.videoapp.trial_banner.FreeTrialBanner
import de.alvenor.videoapp.userLists.domain.UserListsUseCase
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
import de.alvenor.videoapp.video.domain.VideoDetailUseCase
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel
import de.alvenor.videoapp.videoList.domain.VideosListUseCase
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel
import de.telbenor.models.ConnectivityModel
import de.telbenor.models.IConnectivityModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Each single is one lazily built instance shared app-wide, so declaring GdprConsentManager after
 * TrackingManager still resolves.
 */
val trackingModule = module {
    single { TrackerData(get()) }
    single { MixpanelTracker(get(), get()) }
    single { LeanplumTracker(get(), get()) }
    single { FirebaseTracker(get()) }
    single { FacebookTracker() }
    // Each get() resolves by constructor parameter type, and an unregistered type fails only on
    // first request.
    single {
        // consent manager, Mixpanel, Leanplum, Firebase, Facebook
        TrackingManager(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    single {
        GdprConsentManager()
    }
    // Context and persistent data must come from other modules loaded into the same Koin app.
    single {
        // context, persistent data, tracking manager, tracker data
        TrackingHelper(
            get(),
            get(),
            get(),
            get()
        )
    }
}

/**
 * Each factory builds a new instance on every resolve, so one view model is never shared between
 * screens; lifecycle scoping is left to the caller.
 */
val viewModelModule = module {
    factory {
        SettingsViewModel(
            get(),
            get()
        )
    }
    factory {
        SettingsUserDataViewModel(
            get()
        )
    }
    factory {
        OnboardingViewModel(
            get()
        )
    }
    factory {
        HomeViewModel(
            get()
        )
    }
    factory {
        MyAlveNorViewModel(
            get()
        )
    }
    factory {
        ProgramViewModel(
            get()
        )
    }
    factory {
        PurchaseViewModel(
            get()
        )
    }
    factory {
        PurchaseItemsViewModel(
            get()
        )
    }
    factory {
        SettingsDetailsViewModel(
            get()
        )
    }
    factory {
        VideoDetailViewModel(
            get()
        )
    }
    factory {
        VideosViewModel(get())
    }
    factory {
        FilterAndSearchViewModel(
            get()
        )
    }
    factory {
        UserListsViewModel(
            get(),
            get()
        )
    }
    factory {
        OnboardingQuestionsViewModel(
            get(),
            get()
        )
    }
    factory {
        YogaProfileViewModel(
            get()
        )
    }
}

val repositoryModule = module {
}

val remoteModule = module {
}

/**
 * Each single is built lazily on its first lookup and then reused for the life of the Koin
 * container. Declaration order here therefore does not matter: a binding may depend on one
 * declared further down. Each is bound to its declared type, mostly an interface.
 */
val localModule = module {
    single(definition = UserProgramsModelFactory)
    single(definition = RetrofitStringUtilsFactory)

    single(definition = FirestoreFreeUsageOffersServiceFactory)
    single(definition = DownloadsServiceFactory)
    single(definition = DownloadsModelFactory)
    single(definition = AssetFileReaderServiceFactory)
    single(definition = SessionModelFactory)
    single(definition = CategoriesModelFactory)
    single(definition = FilterVideosAndProgrammesModelFactory)
    single(definition = VideosModelFactory)
    single(definition = PurchaseModelFactory)
    single(definition = DeepLinkingModelFactory)
    single(definition = ProgramsModelFactory)
    single(definition = PersistentDataUtilFactory)
    single(definition = SettingsUseCaseFactory)
    single(definition = SettingsDetailsUseCaseFactory)

    // MODELS

    single<FirestoreRecentTeachersModel> {
        FirestoreRecentTeachersModel()
    }

    single<FirestoreRecentVideosModel> {
        FirestoreRecentVideosModel()
    }

    single<FirestoreRecentNewsModel> {
        FirestoreRecentNewsModel()
    }

    single<FirestoreConfigurationsModel> {
        FirestoreConfigurationsModel()
    }

    single<IFirestoreVideoService> {
        FirestoreVideoService()
    }

    // getInstance returns the instance for the default Firebase app, so it must be initialised
    // before the first lookup.
    single<FirebaseFirestore> {
        FirebaseFirestore.getInstance()
    }

    single<IFirestoreService> {
        FirestoreService(androidContext(), get())
    }

    // HELPERS

    single<InternationalizationManager> {
        InternationalizationManager()
    }

    single<IWebImageProvider> {
        WebImageProvider()
    }

    single<SubscriptionManager> {
        SubscriptionManager()
    }

    single<IConnectivityModel> {
        ConnectivityModel(androidContext())
    }

    single<IFirestoreTeacherService> {
        FirestoreTeacherService()
    }

    single<IFirestoreStylesService> {
        FirestoreStylesService()
    }

    single<IFirestoreCategoriesService> {
        FirestoreCategoriesService()
    }

    single<IGoogleFitSessionModel> {
        GoogleFitSessionModel
    }

    // USE CASES

    single<HomeUseCase> {
        HomeUseCase()
    }

    single<FilterAndSearchUseCase> {
        FilterAndSearchUseCase(get())
    }

    single<VideosListUseCase> {
        VideosListUseCase()
    }

    single<VideoDetailUseCase> {
        // Each get() is resolved by the type of the constructor parameter in that position. A
        // parameter type with no binding fails on the first lookup of this use case, not when the
        // module is loaded.
        VideoDetailUseCase(
            get(),
            get()
        )
    }

    single<ProgramUseCase> {
        ProgramUseCase()
    }

    single<PurchaseUseCase> {
        PurchaseUseCase()
    }

    single<PurchaseItemsUseCase> {
        PurchaseItemsUseCase()
    }

    single<MyAlveNorUseCase> {
        MyAlveNorUseCase(
            get(),
            get()
        )
    }

    single<OnboardingUseCase> {
        OnboardingUseCase(
            get(),
            get(),
            get()
        )
    }

    single<UserListsUseCase> {
        UserListsUseCase()
    }

    single<IOnboardingQuestionsUseCase> {
        OnboardingQuestionsUseCase(get())
    }

    // This is one app-wide scope shared by every consumer that takes a CoroutineScope. Work runs
    // on the main thread unless a caller switches dispatcher. Because the parent is a plain Job,
    // an uncaught failure in one child cancels the Job and every other child, and later launches
    // in this scope do not start.
    single<CoroutineScope> {
        CoroutineScope(Dispatchers.Main + Job())
    }

    single<FreeTrialBanner> {
        FreeTrialBanner()
    }

    single<PurchasePromptBanner> {
        PurchasePromptBanner()
    }

    single<ISubscriptionOfferEligibilityManager> {
        SubscriptionOfferEligibilityManager()
    }
}

/**
 * Load order matters only when two modules bind the same type.
 */
val yEAppModule = listOf(trackingModule, viewModelModule, repositoryModule, localModule, remoteModule)
