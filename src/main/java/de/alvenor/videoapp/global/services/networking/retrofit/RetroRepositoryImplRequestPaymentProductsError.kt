/*
 * When the payment-products request gets an API error, the response's message and the caller's
 * method name go to handleError, and the returned state is emitted to the flow's collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun RetroRepositoryImpl.requestPaymentProductsError(
    responseFlow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.PurchaseProductsData>>,
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<RetrofitApiResponseModel.PurchaseProductsData>
) {
    responseFlow.emit(
        handleError(
            methodName = methodName,
            message = e.message()
        )
    )
}
