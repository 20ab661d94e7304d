/*
 * Constructs an InternationalizationManager for Koin with no arguments, the same type the search
 * and MyAlveNor use-case factories look up by class.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object InternationalizationManagerFactory : Function2<Scope, ParametersHolder, InternationalizationManager> {
    /**
     * No scope lookups happen here, so no other definition has to be resolved first.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): InternationalizationManager = InternationalizationManager()
}
