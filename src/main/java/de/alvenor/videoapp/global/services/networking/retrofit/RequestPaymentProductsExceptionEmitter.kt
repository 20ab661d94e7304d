/*
 * Turns an exception failure from a payment-products request into a data state and emits it to the
 * flow collector passed in at construction.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class RequestPaymentProductsExceptionEmitter(
        private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.PurchaseProductsData>>,
        private val methodName: String,
        private val repository: RetroRepositoryImpl
) {

    suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.PurchaseProductsData>) {
        // The repository's stringUtils and the stored method name go to handleException together
        // with the caught exception.
        collector.emit(handleException(methodName, e.exception, repository.stringUtils))
    }

}
