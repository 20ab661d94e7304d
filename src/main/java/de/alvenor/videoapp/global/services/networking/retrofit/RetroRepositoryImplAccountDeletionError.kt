/*
 * Emits onto a Unit result flow whatever state handleError builds from the method name and the
 * failed response's message.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

suspend inline fun FlowCollector<RetrofitDataState<Unit>>.emitAccountDeletionError(
    methodName: String,
    e: RetrofitApiResponse.ApiFailureResponse.Error<Unit>
) {
    emit(
        handleError(methodName, e.message())
    )
}
