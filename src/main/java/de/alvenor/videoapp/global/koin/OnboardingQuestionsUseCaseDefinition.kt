/*
 * Koin factory that builds an OnboardingQuestionsUseCase on top of IOnboardingQuestionsService,
 * giving the chain use case, questions service, API request service.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.onboarding.domain.IOnboardingQuestionsUseCase
import de.alvenor.videoapp.onboarding.domain.OnboardingQuestionsUseCase
import de.alvenor.videoapp.onboarding.model.api.IOnboardingQuestionsService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object OnboardingQuestionsUseCaseDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): IOnboardingQuestionsUseCase {
        // Asks for the interface rather than the concrete service, so whatever
        // IOnboardingQuestionsService the module registers is injected.
        return OnboardingQuestionsUseCase(
            scope.get<IOnboardingQuestionsService>()
        )
    }

}
