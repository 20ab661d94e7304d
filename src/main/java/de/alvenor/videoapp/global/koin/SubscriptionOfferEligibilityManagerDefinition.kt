/*
 * Koin factory that constructs a SubscriptionOfferEligibilityManager and returns it as
 * ISubscriptionOfferEligibilityManager, so consumers bind to the interface; it takes nothing from
 * the scope or parameters.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SubscriptionOfferEligibilityManagerDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): ISubscriptionOfferEligibilityManager {
        return SubscriptionOfferEligibilityManager()
    }

}
