/*
 * On a successful add-as-favourite response, emits a success state carrying Unit on the flow; the
 * response itself is never read, so any body it carries is dropped.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class AddAsFavouriteSuccess(private val flow: FlowCollector<RetrofitDataState<Unit>>) :
    suspend (RetrofitApiResponse.ApiSuccessResponse<Unit>) -> Unit {
    override suspend fun invoke(response: RetrofitApiResponse.ApiSuccessResponse<Unit>) {
        flow.emit(
            RetrofitDataState.success(
                Unit
            )
        )
    }
}
