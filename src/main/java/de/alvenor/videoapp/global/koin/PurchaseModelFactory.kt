/*
 * Koin definition lambda that creates a new PurchaseModel, which needs no dependencies, each time
 * invoke runs, and returns it typed as IPurchaseModel.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.model.PurchaseModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PurchaseModelFactory : Function2<Scope, ParametersHolder, IPurchaseModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IPurchaseModel {
        return PurchaseModel()
    }
}
