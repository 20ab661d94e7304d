/*
 * Koin definition lambda that builds the settings details use case from three scope lookups: the
 * session model, the settings repository and the internationalization manager.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase
import de.alvenor.videoapp.settings.model.ISettingsRepository

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SettingsDetailsUseCaseFactory : Function2<Scope, ParametersHolder, SettingsDetailsUseCase> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): SettingsDetailsUseCase {
        // Arguments are resolved left to right, and any missing definition makes scope.get throw
        // before the constructor runs.
        return SettingsDetailsUseCase(scope.get<ISessionModel>(), scope.get<ISettingsRepository>(), scope.get<InternationalizationManager>())
    }
}
