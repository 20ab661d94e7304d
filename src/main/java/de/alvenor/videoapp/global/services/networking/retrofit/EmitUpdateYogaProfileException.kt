/*
 * Emits the data state that handleException builds from a profile update's throwable; as an
 * extension on RetroRepositoryImpl, it can pass that repository's stringUtils along.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

suspend fun RetroRepositoryImpl.emitUpdateYogaProfileException(
    emitter: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    response: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>
){

    emitter.emit(
        handleException(
            methodName,
            response.exception,
            this.stringUtils
        )
    )
}
