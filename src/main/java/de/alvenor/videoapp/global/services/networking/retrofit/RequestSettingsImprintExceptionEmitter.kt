/*
 * Turns an exception failure for a static-pages request into a data state and emits it, using the
 * collector, method name and repository supplied at construction.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class RequestSettingsImprintExceptionEmitter(
        private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.StaticPages>>,
        private val methodName: String,
        private val repository: RetroRepositoryImpl
) {

    suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.StaticPages>) {
        // Passes the repository's stringUtils to handleException along with the caught exception.
        collector.emit(handleException(methodName, e.exception, repository.stringUtils))
    }

}
