package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.model.IServerDeliveredVideosModel
import de.alvenor.videoapp.global.model.ServerDeliveredVideosModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ServerDeliveredVideosModelDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): IServerDeliveredVideosModel {
        // Returns the concrete model typed as IServerDeliveredVideosModel, handed the request
        // service so that a load before the first videos view model can reach the server.
        return ServerDeliveredVideosModel().also { it.initializeApiRequestService(scope.get()) }
    }

}
