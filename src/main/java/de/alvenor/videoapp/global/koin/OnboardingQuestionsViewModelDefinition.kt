/*
 * Builds an OnboardingQuestionsViewModel for Koin from two scope-resolved dependencies, the
 * onboarding questions use case and the yoga profile service.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.myprofile.data.api.IYogaProfileService
import de.alvenor.videoapp.onboarding.domain.IOnboardingQuestionsUseCase
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, and both interfaces must be registered in scope, because each
 * is resolved before the constructor runs.
 */
val OnboardingQuestionsViewModelDefinition:
      Function2<Scope, ParametersHolder, OnboardingQuestionsViewModel> = {scope, _ ->
    OnboardingQuestionsViewModel(scope.get<IOnboardingQuestionsUseCase>(), scope.get<IYogaProfileService>()) }
