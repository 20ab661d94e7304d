package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Repository functions that submit password updates, reset requests, Facebook sign-in and
// Facebook account connection. Each one looks up its own method name by reflection, then
// emits the API result as a flow.
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService
): RetroRepository {

    override suspend fun updatePassword(
        body: RetrofitApiRequestBody.UpdatePassword
    ): Flow<RetrofitDataState<Unit>> {
        // Read before the flow block: inside the lambda, the anonymous object's enclosing method
        // would be the lambda's, not this function. Null when there is no enclosing method.
        val methodName = object {}.javaClass.enclosingMethod?.name
        // The flow is cold, so the request runs only when the caller collects it, and again on
        // each new collection.
        return flow {
            val response = retrofitApiService.updatePassword(
                body = body
            )
            onSuccessSuspend(response, updatePasswordSuccess(this))
            // Each handler gets the flow collector (this) so it can emit into this flow. The error
            // step's result is what the exception step receives next.
            val errorResult = onErrorSuspend(response, updatePasswordError(this, methodName))
            // this@RetroRepositoryImpl passes the repository itself, because plain this here is
            // the collector.
            onExceptionSuspend(errorResult, updatePasswordException(this, methodName, this@RetroRepositoryImpl))
        }
    }

    override suspend fun submitResetPassword(
        body: RetrofitApiRequestBody.ResetPassword
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitResetPassword(
                body = body
            )
            onSuccessSuspend(response, submitResetPasswordSuccess(this))
            val errorResult = onErrorSuspend(response, submitResetPasswordError(this, methodName))
            onExceptionSuspend(
                errorResult,
                submitResetPasswordException(
                    this,
                    methodName,
                    this@RetroRepositoryImpl
                )
            )
        }
    }

    override suspend fun submitFacebookSignIn(
        headers: String,
        clientId: String,
        body: RetrofitApiRequestBody.SignUp
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitFacebookSignIn(
                clientId = clientId,
                body = body
            )
            onSuccessSuspend(response, submitFacebookSignInSuccess(this))
            val errorResult = onErrorSuspend(response, submitFacebookSignInError(this, methodName))
            onExceptionSuspend(
                errorResult,
                submitFacebookSignInException(
                    this,
                    methodName,
                    this@RetroRepositoryImpl
                )
            )
        }
    }

    override suspend fun submitConnectUserToFacebook(
        body: RetrofitApiRequestBody.ConnectUserToFacebook
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitConnectUserToFacebook(
                body = body
            )
            onSuccessSuspend(response, submitConnectUserToFacebookSuccess(this))
            val errorResult = onErrorSuspend(response, submitConnectUserToFacebookError(this, methodName))
            onExceptionSuspend(
                errorResult,
                submitConnectUserToFacebookException(
                    this,
                    methodName,
                    this@RetroRepositoryImpl
                )
            )
        }
    }
}
