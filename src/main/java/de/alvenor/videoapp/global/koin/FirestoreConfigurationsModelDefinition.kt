/*
 * Koin factory that constructs a new FirestoreConfigurationsModel on each call; whether it is
 * shared depends on how the module registers this definition.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FirestoreConfigurationsModelDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): FirestoreConfigurationsModel {
        return FirestoreConfigurationsModel()
    }

}
