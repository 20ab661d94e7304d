/*
 * Koin definition lambda that builds the settings use case from three scope lookups: the session
 * model, the settings repository and the user account repository.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.settings.domain.SettingsUseCase
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.model.ISettingsUserAccountRepository

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SettingsUseCaseFactory : Function2<Scope, ParametersHolder, SettingsUseCase> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): SettingsUseCase {
        // Arguments are resolved left to right, and any missing definition makes scope.get throw
        // before construction.
        return SettingsUseCase(scope.get<ISessionModel>(), scope.get<ISettingsRepository>(), scope.get<ISettingsUserAccountRepository>())
    }
}
