/*
 * Gives Koin a FirestoreRecentVideosModel built with no arguments and returned as the concrete
 * class.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object FirestoreRecentVideosModelFactory : Function2<Scope, ParametersHolder, FirestoreRecentVideosModel> {
    /**
     * The scope and parameters go unread, so this creation has no dependency order to respect.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): FirestoreRecentVideosModel = FirestoreRecentVideosModel()
}
