/*
 * Builds a FirestoreTeacherService for Koin, returning it under the IFirestoreTeacherService
 * interface rather than its concrete class.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.firestore.FirestoreTeacherService
import de.alvenor.videoapp.global.services.firestore.IFirestoreTeacherService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object FirestoreTeacherServiceFactory : Function2<Scope, ParametersHolder, IFirestoreTeacherService> {
    /**
     * The scope and parameters are not consulted, so a new service is made with nothing else
     * resolved.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): IFirestoreTeacherService = FirestoreTeacherService()
}
