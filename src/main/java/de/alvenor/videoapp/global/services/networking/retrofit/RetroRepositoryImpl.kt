package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Calls the API service and passes each response to the success, error and exception handlers
// inside a flow.
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService,
    val stringUtils: RetrofitStringUtils,
) : RetroRepository {
    /**
     * Nullable arguments are passed to the service unchanged and in the same order, so a null is
     * never replaced with a default here.
     */
    override suspend fun submitAuthDataIsNeeded(
        grantType: String?,
        refresh_token: String?,
        password: String?,
        scope: String?,
        username: String?,
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.OAuthData>> {
        //.. get method name
        val thisMethodName = object {}.javaClass.enclosingMethod?.name

        //.. return a Flow of type <OAuthData>
        return flow {
            //.. START SERVER REQUEST ↓
            val response = retrofitApiService
                .submitAuthDataIsNeeded(
                    grantType,
                    refresh_token,
                    password,
                    scope,
                    username,
                )

            //.. server response success ↓
            onSuccessSuspend(response) {
                // The OAuth response has its own success handler; the other calls all use
                // onSuccessSuspend.
                onSubmitAuthDataIsNeededOnSuccess(
                    flowCollector = this@flow
                )
            }
            //.. server repose error ↓
            val errorChecked = onErrorSuspend(response) {
                onErrorSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName
                )
            }
            //.. server response exception ↓
            onExceptionSuspend(errorChecked) {
                onExceptionSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName,
                    stringUtils = stringUtils
                )
            }
        }
    }

    override suspend fun requestUser(): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        // Read the method name here, outside flow {}; an anonymous object made inside the flow
        // lambda would report the lambda's method instead of requestUser. The name can be null.
        val thisMethodName = object {}.javaClass.enclosingMethod?.name
        // The flow is cold: no request is sent until it is collected, and every new collection
        // sends the request again.
        return flow {
            val response = retrofitApiService.requestUser()
            onSuccessSuspend(response) {
                onSuccessSuspend(
                    flowCollector = this@flow
                )
            }
            // The value returned by the error check, not the raw response, is what the exception
            // step below works on, so this step must run before it.
            val errorChecked = onErrorSuspend(response) {
                onErrorSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName
                )
            }
            onExceptionSuspend(errorChecked) {
                onExceptionSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName,
                    stringUtils = stringUtils
                )
            }
        }
    }

    override suspend fun updateUserV3(
        body: RetrofitApiRequestBody.UpdateUser?
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        // Same capture as in requestUser; it has to stay outside flow {} to get updateUserV3.
        val thisMethodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateUserV3(body)
            onSuccessSuspend(response) {
                onSuccessSuspend(
                    flowCollector = this@flow
                )
            }
            val errorChecked = onErrorSuspend(response) {
                onErrorSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName
                )
            }
            onExceptionSuspend(errorChecked) {
                onExceptionSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName,
                    stringUtils = stringUtils
                )
            }
        }
    }

    override suspend fun updateUserLocale(
        body: RetrofitApiRequestBody.UpdateUserLocale?
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val thisMethodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateUserLocale(body)
            onSuccessSuspend(response) {
                onSuccessSuspend(
                    flowCollector = this@flow
                )
            }
            val errorChecked = onErrorSuspend(response) {
                onErrorSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName
                )
            }
            onExceptionSuspend(errorChecked) {
                onExceptionSuspend(
                    flowCollector = this@flow,
                    methodName = thisMethodName,
                    stringUtils = stringUtils
                )
            }
        }
    }

}
