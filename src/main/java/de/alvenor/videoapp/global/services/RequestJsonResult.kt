/*
 * Starts a request with a JSON body through mapRequestMethod and collects the resulting flow into
 * JsonBodyResultCollector, which completes the caller's task.
 */
package de.alvenor.videoapp.global.services

import bolts.TaskCompletionSource
import de.alvenor.videoapp.global.services.networking.retrofit.usecases.RetroUseCase
import org.json.JSONObject

internal suspend fun ApiRequestService.requestJsonResult(path: String, method: Int, retroUseCase: RetroUseCase, jsonParams: JSONObject, taskCompletionSource: TaskCompletionSource<JSONObject>) {

    val requestResultFlow = mapRequestMethod(path, method, retroUseCase, jsonParams)

    // With no flow, the function returns and leaves the task untouched.
    if (requestResultFlow == null) {
        return
    }

    requestResultFlow.collect(JsonBodyResultCollector(taskCompletionSource))
}
