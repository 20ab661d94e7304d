/*
 * Koin definition lambda that creates RetrofitStringUtils from the Application resolved in the
 * scope; it looks up Application specifically, not a plain Context.
 */
package de.alvenor.videoapp.global.koin

import android.app.Application

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitStringUtils

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object RetrofitStringUtilsFactory : Function2<Scope, ParametersHolder, RetrofitStringUtils> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): RetrofitStringUtils {
        return RetrofitStringUtils(scope.get<Application>())
    }
}
