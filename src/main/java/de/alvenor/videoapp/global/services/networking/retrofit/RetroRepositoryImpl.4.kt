package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService,
) : RetroRepository {

    /**
     * methodName is read before flow { }, because an anonymous object inside the builder's lambda
     * would report the lambda's generated method instead of this function's name.
     */
    override suspend fun requestPaymentProducts(): Flow<RetrofitDataState<RetrofitApiResponseModel.PurchaseProductsData>> {
        // Name of this function, read from an anonymous object declared inside it
        val methodName = object {}.javaClass.enclosingMethod?.name
        // The flow is cold, so the request runs only when the flow is collected, and runs again on
        // every new collection.
        return flow {
            val response = retrofitApiService.requestPaymentProducts()
            // The collector is passed on so the handler can emit the result state into this flow.
            response.onSuccessSuspend { paymentProductsOnSuccess(this@flow) }
            // Error and exception handlers also receive methodName, so each failure carries the
            // name of the request it came from.
            response.onErrorSuspend { paymentProductsOnError(this@flow, methodName) }
                .onExceptionSuspend { paymentProductsOnException(this@flow, methodName) }
        }
    }

    override suspend fun requestSettingsPrivacy(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        // Name of this function, read from an anonymous object declared inside it
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestSettingsPrivacy()
            response.onSuccessSuspend { settingsPrivacyOnSuccess(this@flow) }
            response.onErrorSuspend { settingsPrivacyOnError(this@flow, methodName) }
                .onExceptionSuspend { settingsPrivacyOnException(this@flow, methodName) }
        }
    }

    override suspend fun requestSettingsTerms(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        // Name of this function, read from an anonymous object declared inside it
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestSettingsTerms()
            response.onSuccessSuspend { settingsTermsOnSuccess(this@flow) }
            response.onErrorSuspend { settingsTermsOnError(this@flow, methodName) }
                .onExceptionSuspend { settingsTermsOnException(this@flow, methodName) }
        }
    }

    override suspend fun requestSettingsImprint(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages>> {
        // Name of this function, read from an anonymous object declared inside it
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestSettingsImprint()
            response.onSuccessSuspend { settingsImprintOnSuccess(this@flow) }
            response.onErrorSuspend { settingsImprintOnError(this@flow, methodName) }
                .onExceptionSuspend { settingsImprintOnException(this@flow, methodName) }
        }
    }
}
