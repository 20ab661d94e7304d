/*
 * Builds SettingsDetailsViewModel instances for ViewModelProvider, handing each one the
 * SettingsDetailsUseCase that Koin supplies, whatever model class is requested.
 */
package de.alvenor.videoapp.settings.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase

import org.koin.java.KoinJavaComponent

@kotlin.Deprecated("Koin instance is used instead")
class SettingsDetailsViewModelFactory : ViewModelProvider.NewInstanceFactory() {

    /**
     * Resolved lazily from Koin's global container on first access inside create, so Koin must be
     * started before that.
     */
    private val settingsDetailUseCase: SettingsDetailsUseCase by KoinJavaComponent.inject(SettingsDetailsUseCase::class.java)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SettingsDetailsViewModel(settingsDetailUseCase) as T
    }
}
