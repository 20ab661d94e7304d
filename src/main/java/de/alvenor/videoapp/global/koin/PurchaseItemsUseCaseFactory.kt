/*
 * Creates a PurchaseItemsUseCase for Koin from its no-argument constructor, typed as the concrete
 * class.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.purchase.domain.PurchaseItemsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object PurchaseItemsUseCaseFactory : Function2<Scope, ParametersHolder, PurchaseItemsUseCase> {
    /**
     * The scope and parameters are not read, so nothing else has to be resolvable first.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): PurchaseItemsUseCase = PurchaseItemsUseCase()
}
