/*
 * Koin factory that returns a new UserListsUseCase, built without dependencies and typed as the
 * concrete class rather than an interface.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.userLists.domain.UserListsUseCase

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object UserListsUseCaseDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): UserListsUseCase {
        return UserListsUseCase()
    }

}
