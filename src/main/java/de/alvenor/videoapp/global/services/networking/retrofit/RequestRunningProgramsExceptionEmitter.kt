/*
 * Turns an exception failure for a running-programs request into a data state and emits it, using
 * the collector, method name and repository supplied at construction.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class RequestRunningProgramsExceptionEmitter(
        private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>>,
        private val methodName: String,
        private val repository: RetroRepositoryImpl
) {

    suspend fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.ProgramResponse>) {
        // Passes the repository's stringUtils to handleException along with the caught exception.
        collector.emit(handleException(methodName, e.exception, repository.stringUtils))
    }

}
