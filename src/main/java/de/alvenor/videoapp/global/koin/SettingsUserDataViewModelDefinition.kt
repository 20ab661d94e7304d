/*
 * Builds a SettingsUserDataViewModel for Koin from the scope's SettingsUseCase rather than a
 * dedicated user data use case.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.settings.domain.SettingsUseCase
import de.alvenor.videoapp.settings.viewModel.SettingsUserDataViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, so SettingsUseCase must be resolvable from scope.
 */
val SettingsUserDataViewModelDefinition:
      Function2<Scope, ParametersHolder, SettingsUserDataViewModel> = { scope, _ -> SettingsUserDataViewModel(scope.get<SettingsUseCase>()) }
