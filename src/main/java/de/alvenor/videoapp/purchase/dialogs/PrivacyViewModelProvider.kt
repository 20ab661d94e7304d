/*
 * Resolves SettingsDetailsViewModel through Koin for the given store owner, with an optional
 * qualifier and parameters. The result is typed as ViewModel, so callers such as the privacy
 * dialog cast it back.
 */
package de.alvenor.videoapp.purchase.dialogs

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PrivacyViewModelProvider(
    private val storeOwner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<ViewModel> {
    override fun invoke(): ViewModel =
            storeOwner.getViewModel(qualifier, SettingsDetailsViewModel::class, parameters)
}
