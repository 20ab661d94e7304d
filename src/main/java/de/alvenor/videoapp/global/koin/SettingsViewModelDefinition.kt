/*
 * Builds a SettingsViewModel, resolving both constructor arguments from the Koin scope by their
 * parameter types.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.settings.viewModel.SettingsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val settingsViewModelDefinition: Scope.(ParametersHolder) -> SettingsViewModel = {
    SettingsViewModel(get(), get())
}
