/*
 * Koin factory that constructs a FirestoreRecentNewsModel with its no-argument constructor and
 * ignores the given scope and parameters.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.home.models.FirestoreRecentNewsModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FirestoreRecentNewsModelDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): FirestoreRecentNewsModel {
        return FirestoreRecentNewsModel()
    }

}
