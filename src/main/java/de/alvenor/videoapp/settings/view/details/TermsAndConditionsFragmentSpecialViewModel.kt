package de.alvenor.videoapp.settings.view.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner

import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TermsAndConditionsFragmentSpecialViewModel(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<ViewModel?> {
    override operator fun invoke(): ViewModel? {
        return owner.getViewModel(
            qualifier, SettingsDetailsViewModel::class, parameters
        )
    }
}
