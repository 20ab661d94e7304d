/*
 * Resolves the PurchaseItemsViewModel through Koin, scoped to the given store owner with an
 * optional qualifier and parameters, and returns it as a plain ViewModel so a lazy delegate can
 * use it as its initializer.
 */
package de.alvenor.videoapp.purchase

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PurchaseItemsViewModelProvider(
    private val storeOwner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ViewModel> {
    override fun invoke(): ViewModel =
            storeOwner.getViewModel(qualifier, PurchaseItemsViewModel::class, parameters)
}
