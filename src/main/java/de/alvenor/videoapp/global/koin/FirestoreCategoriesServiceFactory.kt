/*
 * Creates a FirestoreCategoriesService for Koin, declared as IFirestoreCategoriesService so
 * whoever receives the result sees only the interface type.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.firestore.FirestoreCategoriesService
import de.alvenor.videoapp.global.services.firestore.IFirestoreCategoriesService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object FirestoreCategoriesServiceFactory : Function2<Scope, ParametersHolder, IFirestoreCategoriesService> {
    /**
     * Neither the scope nor the parameters are read, so building this service triggers no further
     * lookups.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): IFirestoreCategoriesService = FirestoreCategoriesService()
}
