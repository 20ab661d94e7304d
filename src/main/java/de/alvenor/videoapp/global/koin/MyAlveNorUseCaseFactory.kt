/*
 * Assembles a MyAlveNorUseCase for Koin from two dependencies taken from the scope: the
 * UserListsUseCase and the InternationalizationManager.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.myAlvenor.domain.MyAlveNorUseCase
import de.alvenor.videoapp.userLists.domain.UserListsUseCase
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object MyAlveNorUseCaseFactory : Function2<Scope, ParametersHolder, MyAlveNorUseCase> {
    /**
     * Arguments are resolved left to right in constructor order, so a missing UserListsUseCase
     * definition stops creation before the InternationalizationManager is fetched.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): MyAlveNorUseCase = MyAlveNorUseCase(_this.get(UserListsUseCase::class, null, null),_this.get(InternationalizationManager::class, null, null))
}
