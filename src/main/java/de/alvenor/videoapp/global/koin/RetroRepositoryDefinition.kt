/*
 * Constructs the RetroRepository implementation from the Retrofit API service and string utilities
 * found in the scope, and returns it typed as the interface.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.networking.retrofit.RetroRepository
import de.alvenor.videoapp.global.services.networking.retrofit.RetroRepositoryImpl
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitStringUtils
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RetroRepositoryDefinition : Function2<Scope, ParametersHolder, RetroRepository>
    {
  override operator fun invoke(scope: Scope, parameters: ParametersHolder): RetroRepository {
    // The RetrofitApiService resolved here is the shared singleton from RemoteModule.
    return RetroRepositoryImpl(
      scope.get<RetrofitApiService>()
,
      scope.get<RetrofitStringUtils>()

    )
  }
}
