/*
 * Builds a SettingsRepository from the request service, the persistent data helper and the
 * connectivity model in the scope, exposing it only through ISettingsRepository.
 */
package de.alvenor.videoapp.global.koin

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.model.SettingsRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SettingsRepositoryDefinition : Function2<Scope, ParametersHolder, ISettingsRepository> {
  override operator fun invoke(scope: Scope, parameters: ParametersHolder): ISettingsRepository {
    // The argument order must match the SettingsRepository constructor; IApiRequestService here is
    // the RemoteModule singleton.
    return SettingsRepository(
      scope.get<IApiRequestService>()
,
      scope.get<PersistentDataUtil>()
,
      scope.get<IConnectivityModel>()

    )
  }
}
