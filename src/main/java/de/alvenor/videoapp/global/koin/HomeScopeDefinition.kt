/*
 * Koin factory that supplies a CoroutineScope by resolving HomeViewModel and returning its scope
 * property, so consumers launch into the scope that view model holds.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.home.viewModel.HomeViewModel

import kotlinx.coroutines.CoroutineScope

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object HomeScopeDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): CoroutineScope {
        val homeViewModel = scope.get<HomeViewModel>()
        return homeViewModel.scope
    }

}
