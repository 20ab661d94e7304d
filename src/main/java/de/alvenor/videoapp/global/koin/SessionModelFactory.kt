/*
 * Koin definition lambda that creates a new SessionModel, which needs no dependencies, each time
 * invoke runs, and returns it as ISessionModel.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.model.SessionModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SessionModelFactory : Function2<Scope, ParametersHolder, ISessionModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ISessionModel {
        return SessionModel()
    }
}
