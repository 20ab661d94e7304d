/*
 * Returns a new VideosListUseCase for Koin, built with its no-argument constructor.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.videoList.domain.VideosListUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object VideosListUseCaseFactory : Function2<Scope, ParametersHolder, VideosListUseCase> {
    /**
     * No lookups go through the scope, so no other definition has to exist first.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): VideosListUseCase = VideosListUseCase()
}
