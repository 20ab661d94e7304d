/*
 * Koin definition for FilterAndSearchViewModel; viewModelModule registers it with factory, so
 * every lookup builds a fresh instance.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val filterAndSearchViewModelDefinition: Scope.(ParametersHolder) -> FilterAndSearchViewModel = {
    FilterAndSearchViewModel(get())
}
