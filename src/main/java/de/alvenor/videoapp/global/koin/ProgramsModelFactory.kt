/*
 * Koin definition lambda that creates a new ProgramsModel, which needs no dependencies, each time
 * invoke runs, and returns it typed as IProgramsModel.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.programs.models.IProgramsModel
import de.alvenor.videoapp.programs.models.ProgramsModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ProgramsModelFactory : Function2<Scope, ParametersHolder, IProgramsModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IProgramsModel {
        return ProgramsModel()
    }
}
