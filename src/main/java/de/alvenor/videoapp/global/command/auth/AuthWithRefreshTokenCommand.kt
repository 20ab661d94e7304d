/*
 * Logs in again from a refresh token in two steps, UpdateSessionWithRefreshTokenCommand first and
 * then CheckAuthenticationCommand. The returned task is completed from their outcomes.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context
import android.util.Log
import bolts.Task
import bolts.TaskCompletionSource
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.tracking.TrackingHelper
import org.koin.java.KoinJavaComponent.get

class AuthWithRefreshTokenCommand(private val context : Context, private val refreshToken : String) : ACommand<Any>(){

	private val trackingHelper : TrackingHelper = get(TrackingHelper::class.java)

    override fun execute(): Task<Any> {
        Log.v("", "AuthWithRefreshTokenCommand execute")
        val source = TaskCompletionSource<Any>()
        UpdateSessionWithRefreshTokenCommand(context, refreshToken).execute().continueWith { task->
            if(task.isFaulted) {
				// Any refresh failure is tracked and replaced by a fixed Exception with message
				// "401", dropping the original error, and the check then never runs.
				trackingHelper.trackAuthenticationFails(Constants.AuthType.LoginWithRefreshToken)
                source.setError(Exception("401"))
            }
            else {
                CheckAuthenticationCommand(context, Constants.AuthType.LoginWithRefreshToken).execute().continueWith { task->
                    if(task.isFaulted) {
                        // Errors from the authentication check are passed on unchanged.
                        source.setError(task.error)
                    }
                    else {
                        source.setResult(task.result)
                    }
                }
            }
        }
        return source.task
    }
}
