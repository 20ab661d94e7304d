/*
 * Builds a SettingsUserAccountRepository whose only dependency is the request service, and returns
 * it as ISettingsUserAccountRepository; lookup parameters are unused.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.settings.model.ISettingsUserAccountRepository
import de.alvenor.videoapp.settings.model.SettingsUserAccountRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SettingsUserAccountRepositoryDefinition :
    Function2<Scope, ParametersHolder, ISettingsUserAccountRepository> {
  override operator fun invoke(scope: Scope, parameters: ParametersHolder):
      ISettingsUserAccountRepository {
    // Because the request service is registered as a single, this repository and
    // SettingsRepository share one instance of it.
    return SettingsUserAccountRepository(
      scope.get<IApiRequestService>()

    )
  }
}
