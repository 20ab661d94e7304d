/*
 * Saves an email and password pair through the Google Play services Credentials client, with the
 * save dialog forced on. It reports back through a Bolts task.
 */
package de.alvenor.videoapp.auth.util

import android.content.Context
import android.util.Log
import bolts.Task
import bolts.TaskCompletionSource
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsOptions
import com.google.android.gms.common.api.ResolvableApiException

object SmartLockPasswordManager {

    const val SMART_LOCK_READ = 1001
    const val SMART_LOCK_ACCOUNT_SELECTION_AVAILABLE_CODE = 6

    private const val TAG = "SmartLockPasswordManager"

    /**
     * Set when a save fails with a resolvable error, so a caller can start the resolution flow
     * after the returned task completes.
     */
    var mResolvableApiException: ResolvableApiException? = null

    fun saveCredential(context: Context, email: String, password: String): Task<Void> {
        val mTaskCompletionSource = TaskCompletionSource<Void>()
        val credentialsOptions = CredentialsOptions.Builder().forceEnableSaveDialog().build()
        val credentialsClient = Credentials.getClient(context, credentialsOptions)

        val credential = Credential.Builder(email).setPassword(password).build()

        val task = credentialsClient.save(credential)

        // The completion source is set to null whether or not the save failed. The returned task
        // therefore always completes with a result, and a caller learns of a resolvable failure
        // only through mResolvableApiException.
        task.addOnCompleteListener { task1 ->
            if (task1.exception != null) {
                Log.e(TAG, task1.exception.toString())
                if (task1.exception is ResolvableApiException) {
                    val resolvable = task1.exception
                    mResolvableApiException = if (resolvable is ResolvableApiException) resolvable else null
                }
            }
            mTaskCompletionSource.setResult(null)
        }

        return mTaskCompletionSource.task

    }

}
