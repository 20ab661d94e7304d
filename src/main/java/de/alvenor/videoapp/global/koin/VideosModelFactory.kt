/*
 * Koin definition lambda that creates a new VideosModel, which needs no dependencies, each time
 * invoke runs, and returns it as IVideosModel.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.VideosModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object VideosModelFactory : Function2<Scope, ParametersHolder, IVideosModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IVideosModel {
        return VideosModel()
    }
}
