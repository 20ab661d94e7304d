/*
 * Builds a SettingsDetailsViewModel for Koin by resolving its SettingsDetailsUseCase from the
 * given scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, so SettingsDetailsUseCase must be resolvable from scope.
 */
val SettingsDetailsViewModelDefinition:
      Function2<Scope, ParametersHolder, SettingsDetailsViewModel> = { scope, _ ->
    SettingsDetailsViewModel(scope.get<SettingsDetailsUseCase>()) }
