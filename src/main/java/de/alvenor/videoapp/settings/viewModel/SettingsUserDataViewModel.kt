/*
 * Passes account deletion requests to a SettingsUseCase and returns its Bolts Tasks unchanged, so
 * callers get the AccountDeletionResponse.
 */
package de.alvenor.videoapp.settings.viewModel

import bolts.Task

import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.settings.domain.SettingsUseCase
import de.alvenor.videoapp.settings.model.network.AccountDeletionResponse

class SettingsUserDataViewModel(
    private val mSettingsUseCase: SettingsUseCase
) : BaseViewModel() {

    fun requestUserAccountDeletion(): Task<AccountDeletionResponse> {
        return mSettingsUseCase.requestUserAccountDeletion()
    }

    /**
     * The code is passed on exactly as given.
     */
    fun confirmUserAccountDeletion(code: String): Task<AccountDeletionResponse> {
        return mSettingsUseCase.confirmUserAccountDeletion(code)
    }

}
