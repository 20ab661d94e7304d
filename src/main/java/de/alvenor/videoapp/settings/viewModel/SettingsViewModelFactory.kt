/*
 * Builds SettingsViewModel instances for ViewModelProvider, passing in the settings and
 * settings-details use cases that Koin supplies, whatever model class is requested.
 */
package de.alvenor.videoapp.settings.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase
import de.alvenor.videoapp.settings.domain.SettingsUseCase

import org.koin.java.KoinJavaComponent

@kotlin.Deprecated("Koin instance is used instead")
class SettingsViewModelFactory : ViewModelProvider.NewInstanceFactory() {

    /**
     * Both use cases are injected lazily from Koin's global container, so they are resolved on
     * first use inside create and Koin must already be started by then.
     */
    private val settingsUseCase: SettingsUseCase by KoinJavaComponent.inject(SettingsUseCase::class.java)
    private val settingsDetailsUseCase: SettingsDetailsUseCase by KoinJavaComponent.inject(SettingsDetailsUseCase::class.java)

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SettingsViewModel(settingsUseCase, settingsDetailsUseCase) as T
    }
}
