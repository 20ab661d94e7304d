/*
 * Creates a FirestoreStylesService for Koin and hands it back as IFirestoreStylesService, so code
 * receiving the result sees only the interface.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.firestore.FirestoreStylesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreStylesService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object FirestoreStylesServiceFactory : Function2<Scope, ParametersHolder, IFirestoreStylesService> {
    /**
     * No lookups are made through the scope, so this definition does not depend on any other being
     * registered first.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): IFirestoreStylesService = FirestoreStylesService()
}
