/*
 * Koin definition lambda that creates a new FilterVideosAndProgrammesModel each time invoke runs,
 * typed as the concrete class rather than as an interface.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FilterVideosAndProgrammesModelFactory : Function2<Scope, ParametersHolder, FilterVideosAndProgrammesModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): FilterVideosAndProgrammesModel {
        return FilterVideosAndProgrammesModel()
    }
}
