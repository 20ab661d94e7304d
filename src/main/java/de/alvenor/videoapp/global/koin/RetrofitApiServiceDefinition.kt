/*
 * Koin factory that exposes the RetrofitApiService held by a RetrofitService resolved from the
 * scope, instead of building a new API service itself.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RetrofitApiServiceDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): RetrofitApiService {
        // Needs a RetrofitService definition to be resolvable here; the returned object is
        // whatever its retrofitService property holds.
        return scope.get<RetrofitService>().retrofitService
    }

}
