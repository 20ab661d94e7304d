/*
 * Supplies Koin with a FilterAndSearchUseCase whose one dependency, the
 * InternationalizationManager, is fetched from the scope each time the use case is built.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.searchFilters.FilterAndSearchUseCase
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object FilterAndSearchUseCaseFactory : Function2<Scope, ParametersHolder, FilterAndSearchUseCase> {
    /**
     * Every call constructs a new use case, so sharing one instance depends on how this function
     * is registered.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): FilterAndSearchUseCase = FilterAndSearchUseCase(_this.get(InternationalizationManager::class, null, null))
}
