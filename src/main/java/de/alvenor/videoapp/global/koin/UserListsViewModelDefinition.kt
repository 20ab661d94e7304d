/*
 * Builds a UserListsViewModel: the first argument is resolved by its inferred type, the second
 * explicitly as the IConnectivityModel binding.
 */
package de.alvenor.videoapp.global.koin

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val userListsViewModelDefinition: Scope.(ParametersHolder) -> UserListsViewModel = {
    UserListsViewModel(get(), get<IConnectivityModel>())
}
