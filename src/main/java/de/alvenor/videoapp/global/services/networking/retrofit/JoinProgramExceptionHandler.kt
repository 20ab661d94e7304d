/*
 * Reports an exception failure of a ProgramResponse request to a flow collector as a single
 * emitted state.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class JoinProgramExceptionHandler(
        private val flow: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>>,
        private val methodName: String,
        private val repository: RetroRepositoryImpl
)  {

    suspend operator fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.ProgramResponse>) {
        // The emitted state is built by handleException on the method name, given the caught
        // exception and the repository's string utilities.
        flow.emit(methodName.handleException(e.exception, repository.stringUtils))
    }

}
