/*
 * Produces a FirestoreRecentTeachersModel for Koin from its no-argument constructor, typed as the
 * concrete model class.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.home.models.FirestoreRecentTeachersModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object FirestoreRecentTeachersModelFactory : Function2<Scope, ParametersHolder, FirestoreRecentTeachersModel> {
    /**
     * Nothing is resolved from the scope, so this can run before any other definition exists.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): FirestoreRecentTeachersModel = FirestoreRecentTeachersModel()
}
