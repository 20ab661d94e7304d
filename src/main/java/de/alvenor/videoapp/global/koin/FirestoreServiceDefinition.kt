/*
 * Koin factory for IFirestoreService that builds a FirestoreService from the Context and
 * InternationalizationManager resolved from the scope.
 */
package de.alvenor.videoapp.global.koin

import android.content.Context

import de.alvenor.videoapp.global.services.firestore.FirestoreService
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FirestoreServiceDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): IFirestoreService {
        // Both dependencies are looked up when this runs, so definitions for them must be
        // reachable from this scope or its parents, or Koin throws.
        return FirestoreService(
            scope.get<Context>(),
            scope.get<InternationalizationManager>()
        )
    }

}
