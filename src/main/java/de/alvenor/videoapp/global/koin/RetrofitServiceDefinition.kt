package de.alvenor.videoapp.global.koin

import android.content.Context

import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitService

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RetrofitServiceDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): RetrofitService {
        // Argument order follows the constructor: Context, then InternationalizationManager. A
        // missing definition for either makes resolution throw.
        return RetrofitService(
            scope.get<Context>(),
            scope.get<InternationalizationManager>()
        )
    }

}
