/*
 * Forwards a successful payment-products response to the caller's flow as a success state wrapping
 * the products data.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun RetroRepositoryImpl.requestPaymentProductsSuccess(
    responseFlow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.PurchaseProductsData>>,
    response: RetrofitApiResponse.ApiSuccessResponse<RetrofitApiResponseModel.PurchaseProductsData>
) {
    // If the data is null, nothing is emitted, so the flow gets no value for this response.
    response.data?.also {
        responseFlow.emit(RetrofitDataState.success(it))
    }
}
