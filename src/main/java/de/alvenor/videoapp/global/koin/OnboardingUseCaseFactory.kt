/*
 * Builds an OnboardingUseCase for Koin from three interface-typed dependencies resolved in the
 * requesting scope: the deep-linking model, the API request service and the free-usage-offers
 * service.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.auth.domain.OnboardingUseCase
import de.alvenor.videoapp.global.model.IDeepLinkingModel
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.firestore.IFirestoreFreeUsageOffersService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object OnboardingUseCaseFactory : Function2<Scope, ParametersHolder, OnboardingUseCase> {
    /**
     * Kotlin evaluates the three lookups left to right, so the first one without a definition
     * throws and the later ones are never fetched; all three must be registered.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): OnboardingUseCase = OnboardingUseCase(_this.get(IDeepLinkingModel::class, null, null),_this.get(IApiRequestService::class, null, null),_this.get(IFirestoreFreeUsageOffersService::class, null, null))
}
