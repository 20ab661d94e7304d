/*
 * Sends a request with a JSON body and extra string parameters through mapRequestMethod and
 * collects the flow so that the caller's task is completed with a JSONObject.
 */
package de.alvenor.videoapp.global.services

import bolts.TaskCompletionSource
import de.alvenor.videoapp.global.services.networking.retrofit.usecases.RetroUseCase
import org.json.JSONObject

internal suspend fun ApiRequestService.requestJsonResultWithParameters(path: String, method: Int, retroUseCase: RetroUseCase, jsonParams: JSONObject, parameters : Map<String,String>, taskCompletionSource: TaskCompletionSource<JSONObject>) {

    val requestResultFlow = mapRequestMethod(path, method, retroUseCase, jsonParams, parameters)

    if (requestResultFlow == null) {
        return
    }

    // This path uses JsonResultCollector, so a parse failure surfaces as an exception rather than
    // as a task error.
    requestResultFlow.collect(JsonResultCollector(taskCompletionSource))
}
