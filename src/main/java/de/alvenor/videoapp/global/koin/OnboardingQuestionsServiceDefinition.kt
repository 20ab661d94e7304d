/*
 * Koin factory for IOnboardingQuestionsService that wires an OnboardingQuestionsService to the
 * IApiRequestService resolved from the scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.onboarding.model.api.IOnboardingQuestionsService
import de.alvenor.videoapp.onboarding.model.api.OnboardingQuestionsService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object OnboardingQuestionsServiceDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): IOnboardingQuestionsService {
        // The request service is looked up on every call, so an IApiRequestService definition must
        // be reachable from this scope.
        return OnboardingQuestionsService(
            scope.get<IApiRequestService>()
        )
    }

}
