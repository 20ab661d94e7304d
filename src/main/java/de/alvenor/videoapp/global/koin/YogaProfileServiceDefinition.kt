/*
 * Koin factory for IYogaProfileService that constructs a YogaProfileService with the
 * IApiRequestService resolved from the scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.myprofile.data.api.IYogaProfileService
import de.alvenor.videoapp.myprofile.data.api.YogaProfileService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object YogaProfileServiceDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): IYogaProfileService {
        // Resolved the same way as in the onboarding questions service definition; whether both
        // receive one instance depends on how IApiRequestService is registered.
        return YogaProfileService(
            scope.get<IApiRequestService>()
        )
    }

}
