/*
 * Builds a PurchaseViewModel for Koin by resolving its PurchaseUseCase from the given scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.purchase.domain.PurchaseUseCase
import de.alvenor.videoapp.purchase.viewModel.PurchaseViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, so PurchaseUseCase must be resolvable from scope.
 */
val PurchaseViewModelDefinition:
      Function2<Scope, ParametersHolder, PurchaseViewModel> = {scope, _ ->
    PurchaseViewModel(scope.get<PurchaseUseCase>()) }
