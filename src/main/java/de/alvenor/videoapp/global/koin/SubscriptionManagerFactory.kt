/*
 * Produces a SubscriptionManager for Koin from its no-argument constructor, returned as the
 * concrete class.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.purchase.util.SubscriptionManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

@Suppress("ClassName")
internal object SubscriptionManagerFactory : Function2<Scope, ParametersHolder, SubscriptionManager> {
    /**
     * Neither the scope nor the parameters are used, so construction triggers no further lookups.
     */
    override operator fun invoke(
            _this: Scope,
            _params: ParametersHolder
    ): SubscriptionManager = SubscriptionManager()
}
