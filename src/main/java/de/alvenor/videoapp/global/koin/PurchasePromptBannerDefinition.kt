/*
 * Koin factory that creates a PurchasePromptBanner with no constructor arguments; the scope and
 * parameters passed by Koin go unused.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.purchasePrompt.PurchasePromptBanner

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PurchasePromptBannerDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): PurchasePromptBanner {
        return PurchasePromptBanner()
    }

}
