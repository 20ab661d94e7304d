/*
 * Signs a user up with a Facebook access token. On success it stores the OAuth credentials and
 * session, then runs the GDPR update, Leanplum event processing and the authentication check in
 * sequence, and finally completes with the raw signup response. Every step is chained with
 * continueWithTask on the request task. The TaskCompletionSource created in the failure branch
 * only carries the mapped error.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import com.facebook.login.LoginResult

import de.alvenor.videoapp.auth.exeptions.InvalidDataException
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.model.SessionModel
import de.alvenor.videoapp.auth.parser.OAuthDataParser
import de.alvenor.videoapp.auth.parser.SessionDataParser
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.command.user.UpdateGdprCommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.networking.exeptions.ApiException
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody
import de.alvenor.videoapp.global.tracking.TrackingHelper

import java.util.HashMap
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class SignupWithFacebookCommand(private val context: Context,
                                private val loginData: LoginResult?,
                                private val tosAccepted: Boolean,
                                private val localLocale: Locale?,
                                private val regionInformation: RetrofitApiRequestBody.SignUp.RegionInformation?,
                                private val skipFreeTrialUsage: Boolean) : ACommand<JSONObject>() {
    private val mApiRequestService: IApiRequestService = KoinJavaComponent.get(IApiRequestService::class.java)
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)
    private val trackingHelper: TrackingHelper = KoinJavaComponent.get(TrackingHelper::class.java)


    override fun execute():Task<JSONObject> {

        // A missing LoginResult fails at once, without a request.
        if (loginData == null) {
            val taskCompletionSource = TaskCompletionSource<JSONObject>()
            taskCompletionSource.setError(Exception("invalid params"))
            return taskCompletionSource.task

        } else {

            // The header map is left empty, so this command adds no headers of its own.
            val headers = HashMap<String, String>()

            val trackingParameters = trackingHelper.trackingParameters

            val metadata = JSONObject()
            try {
                metadata.put("region", regionInformation?.region)
                metadata.put("storefront", regionInformation?.storefront)
                trackingParameters.put("metadata", metadata)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // tos_accepted is put as a JSON boolean, while skip_free_trial_usage is put as the
            // string "true" or "false". These keys sit at the top level of the body rather than
            // inside a user object. The locale is sent as its language code only.
            try {
                trackingParameters.put("fb_token", loginData.accessToken.token)
                trackingParameters.put("tos_accepted", tosAccepted)
                trackingParameters.put("skip_free_trial_usage", skipFreeTrialUsage.toString())

                localLocale?.let {
                    trackingParameters.put("locale", it.language)
                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val urlParams = String.format("%s?client_id=%s", Constants.APIPath.Signup.path(), SessionModel.clientId)
            // 1 = POST
            return mApiRequestService.request(urlParams, ApiRequestService.Method.POST, trackingParameters, headers)
                .continueWithTask { task ->
                    when {

                        task.isFaulted -> {
                            val exception = task.error
                            val taskCompletionSource = TaskCompletionSource<JSONObject>()

                            trackingHelper.trackAuthenticationFails(Constants.AuthType.SignupViaFacebook)

                            when {
                                // A status of 422 with a message becomes InvalidDataException
                                // carrying that message; every other error is passed on unchanged.
                                exception is ApiException && exception.statusCode == 422 && exception.message != null -> {
                                    taskCompletionSource.setError(InvalidDataException(exception.message))
                                }
                                else -> {
                                    taskCompletionSource.setError(exception)
                                }
                            }

                            return@continueWithTask taskCompletionSource.task
                        }

                        else -> {

                            // Bolts catches parsing exceptions thrown here and faults the returned
                            // task. Credentials are stored before the session is parsed, so a
                            // session parse failure leaves the authentication data set.
                            val result = task.result

                            val credentials = OAuthDataParser.parse(result)
                            mSessionModel.setAuthenticationData(credentials)

                            val session = SessionDataParser.parse(context, result)
                            mSessionModel.setSessionData(context, session)

                            if (session.newRegisteredUser) {
                                trackingHelper.trackLeanplumEvent("FE User registered", null)
                            }
                            // The GDPR update always sends true here. continueWith and
                            // continueWithTask run whatever the previous step's outcome, so the
                            // authentication check runs even if the update fails. The last step
                            // returns the original request task, so the command ends with the
                            // signup JSON whether or not the update or the check succeeded.
                            UpdateGdprCommand(true).execute().continueWith {
                                trackingHelper.processLeanPlumEvents(result)
                            }.continueWithTask {
                                CheckAuthenticationCommand(context, Constants.AuthType.SignupViaFacebook).execute()

                            }.continueWithTask {
                                task
                            }
                        }
                    }
                }
        }
    }
}
