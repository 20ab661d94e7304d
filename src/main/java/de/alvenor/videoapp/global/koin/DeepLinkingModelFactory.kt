/*
 * Koin definition lambda that supplies the deep linking model through
 * DeepLinkingModel.getInstance() instead of calling a constructor, and returns it typed as
 * IDeepLinkingModel.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.model.DeepLinkingModel
import de.alvenor.videoapp.global.model.IDeepLinkingModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DeepLinkingModelFactory : Function2<Scope, ParametersHolder, IDeepLinkingModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IDeepLinkingModel {
        return DeepLinkingModel.getInstance()
    }
}
