/*
 * Serves the main settings screen by passing calls through to the session model, the settings
 * repository and the account repository. Account deletion is a two-step flow:
 * requestUserAccountDeletion first, then confirmUserAccountDeletion with a code.
 */
package de.alvenor.videoapp.settings.domain

import bolts.Task

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.model.ISettingsUserAccountRepository
import de.alvenor.videoapp.settings.model.network.AccountDeletionResponse
import de.alvenor.videoapp.settings.model.vos.SettingsSectionVO

/**
 * This UseCase manages interactions between settings UI and data layer
 */
class SettingsUseCase(
        private val mSessionModel: ISessionModel,
        private val mSettingsRepository: ISettingsRepository,
        private val mSettingsUserAccountRepository: ISettingsUserAccountRepository
) {


    /**
     * Null when there is no session.
     */
    fun getUserEmail() = mSessionModel.sessionData?.email

    /**
     * Re-read from the repository on every access, not cached here.
     */
    val sectionVOs: List<SettingsSectionVO>
        get() = mSettingsRepository.getSectionVOs()

    fun requestUserAccountDeletion(): Task<AccountDeletionResponse> {
        return mSettingsUserAccountRepository.requestUserAccountDeletion()
    }

    /**
     * False without a session, since a null channel never equals Google.
     */
    fun isGoogleSubscription() =
        mSessionModel.sessionData?.passPaymentChannel == Constants.PassPaymentChannel.Google

    fun confirmUserAccountDeletion(code: String): Task<AccountDeletionResponse> {
        return mSettingsUserAccountRepository.confirmUserAccountDeletion(code)
    }
}
