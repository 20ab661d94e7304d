/*
 * Koin definition lambda that constructs PersistentDataUtil with the Context resolved from the
 * calling scope; the lookup throws if no Context is registered.
 */
package de.alvenor.videoapp.global.koin

import android.content.Context

import de.alvenor.videoapp.global.helper.PersistentDataUtil

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PersistentDataUtilFactory : Function2<Scope, ParametersHolder, PersistentDataUtil> {

    override fun invoke(scope: Scope, parameters: ParametersHolder): PersistentDataUtil {
        return PersistentDataUtil(scope.get<Context>())
    }
}
