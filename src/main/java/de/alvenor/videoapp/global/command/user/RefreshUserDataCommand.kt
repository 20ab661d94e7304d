/*
 * Refreshes the signed-in user's data with a GET request to the user endpoint. The response is
 * parsed into session data and stored in the session model. That stored data drives the consent
 * update in the GDPR command, and the raw response is handed to the tracking helper for its
 * events. The caller receives the raw response data, or the request's error.
 */
package de.alvenor.videoapp.global.command.user

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.AlveNorApp
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.parser.SessionDataParser
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.koin.java.KoinJavaComponent.get

class RefreshUserDataCommand(private val mContext: Context) : ACommand<Any>() {

    private val mApiRequestService: IApiRequestService = get(IApiRequestService::class.java)
    private val mSessionModel: ISessionModel = get(ISessionModel::class.java)
    private val trackingHelper: TrackingHelper = get(TrackingHelper::class.java)

    override fun execute(): Task<Any> {
        Log.v("RefreshUserDataCommand", "execute")

        return mApiRequestService
                .request(Constants.APIPath.User.path(), ApiRequestService.Method.GET, null)
                .continueWithTask { task ->

                    if (task.isFaulted) {

                        // On failure the error is passed on and the session data, consent and
                        // tracking are left untouched.
                        val taskSource = TaskCompletionSource<Any>()
                        taskSource.setError(task.error)

                        return@continueWithTask taskSource.task
                    } else {
                        val data = task.result

                        val vo = SessionDataParser.parse(mContext, data)

                        // The session data must be stored before the GDPR command runs, since that
                        // command reads the consents from the session model.
                        mSessionModel.setSessionData(mContext, vo)

                        // The flag is true only when the context is the app object and its
                        // onboarding is not yet complete. Any other context gives false, so the
                        // communication consent then comes from the server data.
                        val justSignIn = if (mContext is AlveNorApp) !mContext.wholeOnboardingProcessCompleted else false
                        val updateDataCommand = UpdateGdprCommand(justSignIn)
                        // The GDPR command's execute finishes its work at once, so not awaiting
                        // its task is enough for the consents to be applied before the tracking
                        // step.
                        updateDataCommand.execute()

                        trackingHelper.processLeanPlumEvents(task.result)

                        // The raw response is returned, not the parsed session object.
                        Task.forResult<Any>(data)
                    }

                }
    }
}
