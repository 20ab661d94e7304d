/*
 * Signs a user up with email and password. On success it stores the returned OAuth credentials and
 * session, runs the authentication check, and completes with the parsed session. execute builds
 * the POST body from the tracking parameters and sends it. Nested continuations then settle one
 * shared TaskCompletionSource, so the returned task ends only after the request, the parsing and
 * CheckAuthenticationCommand have finished. A 422 error that carries a message becomes
 * InvalidDataException, and every other failure is passed on unchanged.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.AlveNorApp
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

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class SignupWithCredentialsCommand(
        private val context: Context,
        private val email: String?,
        private val password: String?,
        private val tosAccepted: Boolean,
        private val localLocale: Locale?,
        private val regionInformation: RetrofitApiRequestBody.SignUp.RegionInformation?,
        private val skipFreeTrialUsage: Boolean) : ACommand<Any>() {
    /**
     * All three dependencies are looked up from Koin when the command is constructed, so Koin must
     * be started before any instance is created.
     */
    private val mApiRequestService: IApiRequestService = KoinJavaComponent.get(IApiRequestService::class.java)
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)
    private val trackingHelper: TrackingHelper = KoinJavaComponent.get(TrackingHelper::class.java)


    override fun execute(): Task<Any> {

        val taskCompletionSource = TaskCompletionSource<Any>()

        when {
            email != null && password != null -> {

                // The tracking parameters object is the whole POST body; the region metadata, the
                // user object and the trial flag are added to it below.
                val trackingParameters = trackingHelper.trackingParameters
                val metadata = JSONObject()

                try {
                    // With no regionInformation both values are null, and org.json drops a key
                    // whose value is put as null, so the metadata object then stays empty.
                    metadata.put("region", regionInformation?.region)
                    metadata.put("storefront", regionInformation?.storefront)
                    trackingParameters.put("metadata", metadata)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // password_confirmation always repeats password, so the two never differ here. The
                // locale is sent as its language code only, for example "de" for German, and is
                // left out when localLocale is null. skip_free_trial_usage goes in as the string
                // "true" or "false", not as a boolean.
                val user = JSONObject().apply {

                    try {
                        put("email", email)
                        put("password", password)
                        put("password_confirmation", password)
                        put("tos_accepted", tosAccepted)
                        localLocale?.let { put("locale", it.language) }
                        trackingParameters.put("user", this)
                        trackingParameters.put("skip_free_trial_usage", skipFreeTrialUsage.toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }

                // For example, the path "/signup" and the client id "abc" give
                // "/signup?client_id=abc".
                val urlParams = String.format("%s?client_id=%s", Constants.APIPath.Signup.path(), SessionModel.clientId)

                // 1 = POST
                val restApiRequestTask: Task<JSONObject> = mApiRequestService.request(urlParams,
                        ApiRequestService.Method.POST, trackingParameters)
                restApiRequestTask.continueWith { task ->

                    when {
                        // Every failed request is tracked as a failed credentials signup before
                        // the error is mapped. Only an ApiException with status 422 and a non-null
                        // message becomes InvalidDataException carrying that message.
                        task.isFaulted -> {

                            trackingHelper.trackAuthenticationFails(Constants.AuthType.SignupWithCredentials)

                            val exception = task.error
                            when {
                                exception is ApiException && exception.statusCode == BOUGHT_OVER_WEB_ERROR_CODE && exception.message != null -> {
                                    taskCompletionSource.setError(InvalidDataException(exception.message))
                                }
                                else -> {
                                    taskCompletionSource.setError(exception)
                                }
                            }

                        }
                        else -> {

                            // Credentials are stored before the session is parsed, so a session
                            // parse failure leaves the authentication data already set. Any
                            // exception here fails the returned task and stops the chain before
                            // the authentication check.
                            val session = try {
                                val credentials = OAuthDataParser.parse(task.result)
                                mSessionModel.setAuthenticationData(credentials)

                                val parsedSession = SessionDataParser.parse(context, task.result)
                                mSessionModel.setSessionData(context, parsedSession)
                                parsedSession
                            } catch (e: Exception) {
                                taskCompletionSource.setError(e)
                                return@continueWith null
                            }


                            // The command succeeds only if this check succeeds. A failed check is
                            // forwarded as the command's error, even though the credentials and
                            // session are already stored.
                            CheckAuthenticationCommand(context, Constants.AuthType.SignupWithCredentials).execute().continueWith { checkTask ->

                                when {
                                    checkTask.isFaulted -> {
                                        taskCompletionSource.setError(checkTask.error)
                                    }
                                    else -> {
                                        // This cast requires the passed context to be the
                                        // AlveNorApp application object.
                                        val wholeOnboardingProcessComplete = (context as AlveNorApp).wholeOnboardingProcessCompleted
                                        if (session.newRegisteredUser) {
                                            trackingHelper.trackLeanplumEvent("FE User registered", null)
                                        }

                                        // When onboarding is not yet complete, this sends true.
                                        // The GDPR update is not awaited. Its continuation
                                        // processes Leanplum events from the signup response
                                        // whether or not the update succeeds, and the result below
                                        // is set without waiting for either step.
                                        UpdateGdprCommand(!wholeOnboardingProcessComplete).execute().continueWith {
                                            trackingHelper.processLeanPlumEvents(task.result)
                                        }

                                        taskCompletionSource.setResult(session)
                                    }
                                }
                            }

                        }

                    }

                }

                return taskCompletionSource.task
            }
            else -> {
                // If either email or password is null, the command fails at once, with no request
                // and no tracking.
                taskCompletionSource.setError(Exception("invalid params"))
                return taskCompletionSource.task
            }
        }
    }

    companion object {
        private const val TAG = "SignupCMD"
        /**
         * execute maps this status to InvalidDataException when the ApiException has a message.
         */
        private const val BOUGHT_OVER_WEB_ERROR_CODE = 422
    }
}
