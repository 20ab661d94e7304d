/*
 * Hands Koin the shared Google Fit session model, typed as the IGoogleFitSessionModel interface,
 * so callers never name the concrete object.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.googlefit.models.GoogleFitSessionModel
import de.alvenor.videoapp.googlefit.models.IGoogleFitSessionModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Scope and parameters come from the Function2 signature and are ignored.
 */
@Suppress("ClassName")
internal object GoogleFitSessionModelFactory : Function2<Scope, ParametersHolder, IGoogleFitSessionModel> {
    /**
     * GoogleFitSessionModel is referenced, not constructed. Every invocation therefore returns the
     * same object.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): IGoogleFitSessionModel = GoogleFitSessionModel
}
