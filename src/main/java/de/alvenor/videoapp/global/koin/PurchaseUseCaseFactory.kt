/*
 * Gives Koin a fresh PurchaseUseCase built with no arguments on each call.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.purchase.domain.PurchaseUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object PurchaseUseCaseFactory : Function2<Scope, ParametersHolder, PurchaseUseCase> {
    /**
     * Nothing is resolved through the scope, so this definition has no dependencies to order.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): PurchaseUseCase = PurchaseUseCase()
}
