/*
 * Declares the contract for requesting and then confirming deletion of the user's account, each
 * answered asynchronously.
 */
package de.alvenor.videoapp.settings.model

import bolts.Task

import de.alvenor.videoapp.settings.model.network.AccountDeletionResponse

interface ISettingsUserAccountRepository {

    fun requestUserAccountDeletion(): Task<AccountDeletionResponse>
    fun confirmUserAccountDeletion(code: String): Task<AccountDeletionResponse>
}
