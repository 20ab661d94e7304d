package de.alvenor.videoapp.global.koin

import org.koin.dsl.module

val viewModelModule = module {
}

val repositoryModule = module {
}

val remoteModule = module {
}

val trackingModule = module {
}

/**
 * Each single is built on first request, then shared; it is bound to its factory's declared return
 * type, mostly an interface.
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
}

/**
 * Load order matters only when two modules bind the same type.
 */
val yEAppModule = listOf(trackingModule, viewModelModule, repositoryModule, localModule, remoteModule)
