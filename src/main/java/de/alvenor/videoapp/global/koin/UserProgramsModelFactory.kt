/*
 * Koin definition lambda that creates a new UserProgramsModel, which needs no dependencies, each
 * time invoke runs, and returns it typed as IUserProgramsModel.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.programs.models.IUserProgramsModel
import de.alvenor.videoapp.programs.models.UserProgramsModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UserProgramsModelFactory : Function2<Scope, ParametersHolder, IUserProgramsModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IUserProgramsModel {
        return UserProgramsModel()
    }
}
