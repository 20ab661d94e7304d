/*
 * Builds a HomeViewModel for Koin by resolving its HomeUseCase from the given scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.home.domain.HomeUseCase
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, so HomeUseCase must be registered in scope.
 */
val HomeViewModelDefinition:
      Function2<Scope, ParametersHolder, HomeViewModel> = {scope, _ ->
    HomeViewModel(scope.get<HomeUseCase>()) }
