/*
 * Koin factory function that builds an ApiRequestService with no dependencies and hands it out
 * typed as IApiRequestService; scope and parameters go unused.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ApiRequestServiceDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): IApiRequestService {
        return ApiRequestService()
    }

}
