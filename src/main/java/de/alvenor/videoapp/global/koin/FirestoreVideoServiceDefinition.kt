/*
 * Koin factory that returns a new FirestoreVideoService typed as IFirestoreVideoService, so
 * callers depend only on the interface; it needs nothing from scope or parameters.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FirestoreVideoServiceDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): IFirestoreVideoService {
        return FirestoreVideoService()
    }

}
