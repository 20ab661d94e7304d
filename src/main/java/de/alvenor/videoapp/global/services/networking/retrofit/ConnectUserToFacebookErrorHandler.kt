/*
 * Turns an error-kind failure of the Facebook connect reply into one state on the collector it is
 * built with, tagged with the given method name.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.SessionData
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectUserToFacebookErrorHandler(
    private val collector: FlowCollector<RetrofitDataState<SessionData>>,
    private val methodName: String
) {
    /**
     * Each call emits once, with the state handleError builds from methodName and message(e); emit
     * suspends until the collector takes it.
     */
    suspend operator fun invoke(e: ApiFailureResponse.Error<SessionData>) {
        collector.emit(handleError(methodName, message(e)))
    }
}
