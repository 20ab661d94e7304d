/*
 * Reports a failed add-as-favourite response by passing the stored method name and the error's
 * message to handleError, then emitting the result on the flow.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class AddAsFavouriteError(
    private val flow: FlowCollector<RetrofitDataState<Unit>>,
    private val methodName: String
) :
    suspend (RetrofitApiResponse.ApiFailureResponse.Error<Unit>) -> Unit {
    override suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>) {
        flow.emit(handleError(methodName, e.message))
    }
}
