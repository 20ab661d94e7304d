/*
 * Turns an exception-kind failure of the Facebook connect reply into one state on the collector,
 * built from the caught exception, the method name and the repository's stringUtils.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.SessionData
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectUserToFacebookExceptionHandler(
    private val collector: FlowCollector<RetrofitDataState<SessionData>>,
    private val methodName: String,
    private val repository: RetroRepositoryImpl
) {
    /**
     * The repository is used only to reach stringUtils, which is read on each call rather than at
     * construction.
     */
    suspend operator fun invoke(e: ApiFailureResponse.Exception<SessionData>) {
        collector.emit(handleException(methodName, e.exception, repository.stringUtils))
    }
}
