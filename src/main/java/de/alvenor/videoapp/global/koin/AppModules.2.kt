package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.auth.viewModel.OnboardingViewModel
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.myAlvenor.viewModel.MyAlveNorViewModel
import de.alvenor.videoapp.myprofile.presentation.viewModel.YogaProfileViewModel
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
import de.alvenor.videoapp.programs.viewModel.ProgramViewModel
import de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel
import de.alvenor.videoapp.purchase.viewModel.PurchaseViewModel
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel
import de.alvenor.videoapp.settings.viewModel.SettingsUserDataViewModel
import de.alvenor.videoapp.settings.viewModel.SettingsViewModel
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
import de.alvenor.videoapp.video.viewModel.VideoDetailViewModel
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel
import org.koin.dsl.module

/**
 * Each factory builds a new instance on every resolve, so one view model is never shared between
 * screens; lifecycle scoping is left to the caller.
 */
val viewModelModule = module {
    factory {
        // it[n] is read by position from the caller's parametersOf, with its type taken from the
        // constructor parameter, so a wrong order or missing value fails only at runtime.
        SettingsViewModel(
            showSnackbar = it[0],
            appVersionProvider = get()
        )
    }
    factory {
        SettingsUserDataViewModel(
            fromPurchase = it[0],
            navBack = it[1],
            showSnackbar = it[2],
        )
    }
    factory {
        OnboardingViewModel(
            showSnackbar = it[0],
            navToHome = it[1],
            navToWebview = it[2],
            initApp = it[3],
            appVersionChecker = get()
        )
    }
    factory {
        HomeViewModel(
            navToVideoDetail = it[0],
            navToAnsprechpartner = it[1],
            navToWebView = it[2],
            onErrorOccure = it[3]
        )
    }
    factory {
        MyAlveNorViewModel(
            onErrorOccure = it[0],
            showToastMessage = it[1],
            navToVideoDetail = it[2],
            navToAnsprechpartner = it[3]
        )
    }
    factory {
        ProgramViewModel(
            programId = it[0],
            navToVideoDetails = it[1],
            showSnackbar = it[2],
        )
    }
    factory {
        PurchaseViewModel(
            navBack = it[0],
            showSnackbar = it[1],
            fetchMyAlvenor = it[2],
            userId = it[3],
            fromPurchase = it[4],
        )
    }
    factory {
        PurchaseItemsViewModel(
            userId = it[0]
        )
    }
    factory {
        SettingsDetailsViewModel(
            type = it[0],
            showWebview = it[1],
            navBack = it[2]
        )
    }
    factory {
        // Seven positional values: the caller must pass all seven in exactly this order, including
        // the ids that may stand empty.
        VideoDetailViewModel(
            videoId = it[0],
            programId = it[1],
            videoWithLikesId = it[2],
            analysisWithLikesId = it[3],
            isFromDeeplink = it[4],
            showSnackbar = it[5],
            navBack = it[6]
        )
    }
    factory {
        // Takes no parameters, so it can be resolved without parametersOf.
        VideosViewModel()
    }
    factory {
        FilterAndSearchViewModel(
            shouldLoadTotalYogaStyles = it[0]
        )
    }
    factory {
        UserListsViewModel(
            showToastMessage = it[0]
        )
    }
    factory {
        // Call-site values fill only the first three slots; the font family and Crashlytics come
        // from other registered definitions.
        OnboardingQuestionsViewModel(
            showSnackbar = it[0],
            navigateToHome = it[1],
            navigateToPurchase = it[2],
            definedFontFamily = get(),
            firebaseCrashlytics = get()
        )
    }
    factory {
        YogaProfileViewModel(
            showSnackbar = it[0],
            navBack = it[1]
        )
    }
}
