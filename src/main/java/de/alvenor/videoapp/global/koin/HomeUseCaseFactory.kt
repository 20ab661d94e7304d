/*
 * Gives Koin a function that builds a new HomeUseCase on each call, typed as the concrete class.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.home.domain.HomeUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Scope and parameters are accepted only to fit Function2.
 */
@Suppress("ClassName")
internal object HomeUseCaseFactory : Function2<Scope, ParametersHolder, HomeUseCase> {
    /**
     * Parameter-free factory. HomeUseCase is built without any injected dependencies.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): HomeUseCase = HomeUseCase()
}
