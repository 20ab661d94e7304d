/*
 * Builds an OnboardingViewModel for Koin by resolving its OnboardingUseCase from the given scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.auth.domain.OnboardingUseCase
import de.alvenor.videoapp.auth.viewModel.OnboardingViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, so OnboardingUseCase must be resolvable from scope.
 */
val OnboardingViewModelDefinition:
      Function2<Scope, ParametersHolder, OnboardingViewModel> = {scope, _ ->
    OnboardingViewModel(scope.get<OnboardingUseCase>()) }
