/*
 * Builds a ProgramViewModel for Koin by resolving its ProgramUseCase from the given scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.programs.domain.ProgramUseCase
import de.alvenor.videoapp.programs.viewModel.ProgramViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, so ProgramUseCase must be resolvable from scope.
 */
val ProgramViewModelDefinition:
      Function2<Scope, ParametersHolder, ProgramViewModel> = {scope, _ ->
    ProgramViewModel(scope.get<ProgramUseCase>()) }
