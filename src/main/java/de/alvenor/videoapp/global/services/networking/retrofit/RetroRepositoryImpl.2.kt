package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Each function wraps one RetrofitApiService call in a cold Flow that emits RetrofitDataState
 * values.
 */
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService
) : RetroRepository {

    override suspend fun submitUserConsent(
        body: RetrofitApiRequestBody.UserConsent
    ): Flow<RetrofitDataState<Unit>> {
        // Name of this function, resolved through an anonymous class declared inside it
        val cls = object {}
        // Taken outside the flow block so the name is the repository function's, not the block's;
        // it is null if no enclosing method is found.
        val methodName = cls.javaClass.enclosingMethod?.name

        // Nothing runs until the flow is collected, and each collection makes a new request.
        return flow {
            val apiResponse = retrofitApiService.submitUserConsent(body)

            // The handlers get the flow collector so they can emit into this flow.
            apiResponse.onSuccessSuspend(submitUserConsentOnSuccess(this))

            // The error and exception handlers receive the name resolved above.
            apiResponse.onErrorSuspend(submitUserConsentOnError(this, methodName)).onExceptionSuspend(
                submitUserConsentOnException(this, methodName, this@RetroRepositoryImpl)
            )
        }
    }

    override suspend fun submitRegisterDevice(
        body: RetrofitApiRequestBody.DeviceInfo
    ): Flow<RetrofitDataState<Unit>> {
        val cls = object {}
        val methodName = cls.javaClass.enclosingMethod?.name

        return flow {
            val apiResponse = retrofitApiService.submitRegisterDevice(body)

            apiResponse.onSuccessSuspend(submitRegisterDeviceOnSuccess(this))

            apiResponse.onErrorSuspend(submitRegisterDeviceOnError(this, methodName)).onExceptionSuspend(
                submitRegisterDeviceOnException(this, methodName, this@RetroRepositoryImpl)
            )
        }
    }

    override suspend fun submitUnregisterDevice(
        body: RetrofitApiRequestBody.DeviceInfo
    ): Flow<RetrofitDataState<Unit>> {
        val cls = object {}
        val methodName = cls.javaClass.enclosingMethod?.name

        return flow {
            val apiResponse = retrofitApiService.submitUnregisterDevice(body)

            apiResponse.onSuccessSuspend(submitUnregisterDeviceOnSuccess(this))

            apiResponse.onErrorSuspend(submitUnregisterDeviceOnError(this, methodName)).onExceptionSuspend(
                submitUnregisterDeviceOnException(this, methodName, this@RetroRepositoryImpl)
            )
        }
    }

    override suspend fun submitSignUp(
        headers: String,
        clientId: String,
        body: RetrofitApiRequestBody.SignUp
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.SessionData>> {
        val cls = object {}
        val methodName = cls.javaClass.enclosingMethod?.name

        return flow {
            val apiResponse = retrofitApiService.submitSignUp(clientId, body)

            apiResponse.onSuccessSuspend(submitSignUpOnSuccess(this))

            apiResponse.onErrorSuspend(submitSignUpOnError(this, methodName)).onExceptionSuspend(
                submitSignUpOnException(this, methodName, this@RetroRepositoryImpl)
            )
        }
    }
}
