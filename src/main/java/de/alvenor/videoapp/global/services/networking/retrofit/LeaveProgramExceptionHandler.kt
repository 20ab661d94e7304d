/*
 * Reports an exception failure of a ProgramResponse request by emitting one state into the wrapped
 * flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class LeaveProgramExceptionHandler(
        private val flow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>>,
        private val methodName: String,
        private val repository: RetroRepositoryImpl
)  {

    suspend operator fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.ProgramResponse>) {
        // The method name is the receiver of handleException, which also takes the exception and
        // the repository's string utilities.
        flow.emit(methodName.handleException(e.exception, repository.stringUtils))
    }

}
