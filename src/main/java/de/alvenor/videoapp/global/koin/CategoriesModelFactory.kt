/*
 * Koin definition lambda that creates a new CategoriesModel, which needs no dependencies, each
 * time invoke runs, and returns it typed as ICategoriesModel.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.model.CategoriesModel
import de.alvenor.videoapp.global.model.ICategoriesModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object CategoriesModelFactory : Function2<Scope, ParametersHolder, ICategoriesModel> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ICategoriesModel {
        return CategoriesModel()
    }
}
