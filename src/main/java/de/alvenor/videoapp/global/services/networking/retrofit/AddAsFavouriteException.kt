/*
 * Reports an add-as-favourite exception by passing the method name, the thrown exception and the
 * repository's stringUtils to handleException, then emitting the result on the flow.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

internal class AddAsFavouriteException(
    private val flow: FlowCollector<RetrofitDataState<Unit>>,
    private val methodName: String,
    private val repository: RetroRepositoryImpl,
) :
    suspend (RetrofitApiResponse.ApiFailureResponse.Exception<Unit>) -> Unit {
    override suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>) {
        flow.emit(handleException(methodName, e.exception, repository.stringUtils))
    }
}
