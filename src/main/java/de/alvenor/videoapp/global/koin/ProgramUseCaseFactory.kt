/*
 * Returns a new ProgramUseCase for Koin, made with its no-argument constructor.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.programs.domain.ProgramUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object ProgramUseCaseFactory : Function2<Scope, ParametersHolder, ProgramUseCase> {
    /**
     * No scope lookups are made, so this creation depends on no other registered definition.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): ProgramUseCase = ProgramUseCase()
}
