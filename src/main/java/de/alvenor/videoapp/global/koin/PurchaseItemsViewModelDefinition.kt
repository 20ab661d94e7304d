/*
 * Builds a PurchaseItemsViewModel for Koin by resolving its PurchaseItemsUseCase from the given
 * scope.
 */
package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.purchase.domain.PurchaseItemsUseCase
import de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The ParametersHolder is ignored, so PurchaseItemsUseCase must be resolvable from scope.
 */
val PurchaseItemsViewModelDefinition:
      Function2<Scope, ParametersHolder, PurchaseItemsViewModel> = {scope, _ ->
    PurchaseItemsViewModel(scope.get<PurchaseItemsUseCase>())}
