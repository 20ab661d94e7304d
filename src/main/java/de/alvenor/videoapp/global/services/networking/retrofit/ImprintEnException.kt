/*
 * Turns an exception-type failure from a static-pages request into a state via handleException and
 * emits it on the given flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.StaticPages
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun imprintEnException(
    collector: FlowCollector<RetrofitDataState<StaticPages>>,
    methodName: String,
    e: ApiFailureResponse.Exception<StaticPages>,
    repository: RetroRepositoryImpl,
) {
    // The repository is read only for its stringUtils, which handleException receives together
    // with the caught exception and the method name.
    collector.emit(
        handleException(
            methodName = methodName,
            exception = e.exception,
            stringUtils = repository.stringUtils,
        )
    )
}
