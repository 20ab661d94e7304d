package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.tracking.GdprConsentManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.tracking.TrackingManager
import de.alvenor.videoapp.global.tracking.tracker.FacebookTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.module

/**
 * Each single is one lazily built instance shared app-wide, so declaring GdprConsentManager after
 * TrackingManager still resolves.
 */
val trackingModule = module {
    single(definition = TrackerDataDefinition)
    single(definition = MixpanelTrackerDefinition)
    single(definition = LeanplumTrackerDefinition)
    single(definition = FirebaseTrackerDefinition)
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
    factory(definition = settingsViewModelDefinition)
    factory(definition = SettingsUserDataViewModelDefinition)
    factory(definition = OnboardingViewModelDefinition)
    factory(definition = HomeViewModelDefinition)
    factory(definition = MyAlveNorViewModelDefinition)
    factory(definition = ProgramViewModelDefinition)
    factory(definition = PurchaseViewModelDefinition)
    factory(definition = PurchaseItemsViewModelDefinition)
    factory(definition = SettingsDetailsViewModelDefinition)
    factory(definition = videoDetailViewModelDefinition)
    factory(definition = videosViewModelDefinition)
    factory(definition = filterAndSearchViewModelDefinition)
    factory(definition = userListsViewModelDefinition)
    factory(definition = OnboardingQuestionsViewModelDefinition)
    factory(definition = YogaProfileViewModelDefinition)
}

val repositoryModule = module(moduleDeclaration = RepositoryModule)

val remoteModule = module(moduleDeclaration = RemoteModule)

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

    single(definition = FirestoreRecentTeachersModelFactory)
    single(definition = FirestoreRecentVideosModelFactory)
    single { FirestoreRecentNewsModelDefinition(this, it) }
    single { FirestoreConfigurationsModelDefinition(this, it) }
    single { FirestoreVideoServiceDefinition(this, it) }
    // getInstance returns the instance for the default Firebase app, so it must be initialised
    // before the first lookup.
    single { FirebaseFirestoreDefinition(this, it) }
    single { FirestoreServiceDefinition(this, it) }

    // HELPERS

    single(definition = InternationalizationManagerFactory)
    single(definition = WebImageProviderFactory)
    single(definition = SubscriptionManagerFactory)
    single(definition = ConnectivityModelFactory)
    single(definition = FirestoreTeacherServiceFactory)
    single(definition = FirestoreStylesServiceFactory)
    single(definition = FirestoreCategoriesServiceFactory)
    single(definition = GoogleFitSessionModelFactory)

    // USE CASES

    single(definition = HomeUseCaseFactory)
    single(definition = FilterAndSearchUseCaseFactory)
    single(definition = VideosListUseCaseFactory)
    single(definition = VideoDetailUseCaseFactory)
    single(definition = ProgramUseCaseFactory)
    single(definition = PurchaseUseCaseFactory)
    single(definition = PurchaseItemsUseCaseFactory)
    single(definition = MyAlveNorUseCaseFactory)
    single(definition = OnboardingUseCaseFactory)
    single { UserListsUseCaseDefinition(this, it) }
    single { OnboardingQuestionsUseCaseDefinition(this, it) }

    // This is one app-wide scope shared by every consumer that takes a CoroutineScope. Work runs
    // on the main thread unless a caller switches dispatcher. Because the parent is a SupervisorJob,
    // an uncaught failure in one child does not cancel the other children, and later launches
    // in this scope still start.
    single<CoroutineScope> {
        CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    single { FreeTrialBannerDefinition(this, it) }
    single { PurchasePromptBannerDefinition(this, it) }
    single { SubscriptionOfferEligibilityManagerDefinition(this, it) }
}

/**
 * Load order matters only when two modules bind the same type.
 */
val yEAppModule = listOf(trackingModule, viewModelModule, repositoryModule, localModule, remoteModule)
