/*
 * Issues a request without a body through mapRequestMethod and completes a String task from the
 * collected flow.
 */
package de.alvenor.videoapp.global.services

import bolts.TaskCompletionSource
import de.alvenor.videoapp.global.services.networking.retrofit.usecases.RetroUseCase

internal suspend fun ApiRequestService.requestStringResult(path: String, method: Int, retroUseCase: RetroUseCase, taskCompletionSource: TaskCompletionSource<String>) {

    val requestResultFlow = mapRequestMethod(path, method, retroUseCase)

    // When no flow is produced, the task is left untouched.
    if (requestResultFlow == null) {
        return
    }

    requestResultFlow.collect(StringResultCollector(taskCompletionSource))
}
