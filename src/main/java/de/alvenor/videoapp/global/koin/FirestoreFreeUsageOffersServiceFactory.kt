/*
 * Koin definition lambda that wraps the IFirestoreService resolved from the scope in a
 * FirestoreFreeUsageOffersService, exposed through IFirestoreFreeUsageOffersService.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.firestore.FirestoreFreeUsageOffersService
import de.alvenor.videoapp.global.services.firestore.IFirestoreFreeUsageOffersService
import de.alvenor.videoapp.global.services.firestore.IFirestoreService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FirestoreFreeUsageOffersServiceFactory : Function2<Scope, ParametersHolder, IFirestoreFreeUsageOffersService> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): IFirestoreFreeUsageOffersService {
        // scope.get throws if no IFirestoreService definition is registered.
        return FirestoreFreeUsageOffersService(scope.get<IFirestoreService>())
    }
}
