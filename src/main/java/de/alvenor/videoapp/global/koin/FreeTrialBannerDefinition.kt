/*
 * Koin factory that creates a FreeTrialBanner with its no-argument constructor; neither scope nor
 * parameters are read.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.trial_banner.FreeTrialBanner

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object FreeTrialBannerDefinition {

    operator fun invoke(
        scope: Scope,
        parameters: ParametersHolder
    ): FreeTrialBanner {
        return FreeTrialBanner()
    }

}
