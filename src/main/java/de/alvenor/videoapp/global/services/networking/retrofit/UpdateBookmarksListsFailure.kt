/*
 * Emits the data state that handleException builds for an exception thrown during the bookmark
 * lists update, from the method name, the exception and the repository's string utilities.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponse.ApiFailureResponse
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun updateBookmarksListsFailure(
    collector: FlowCollector<RetrofitDataState<Unit>>,
    methodName: String,
    repository: RetroRepositoryImpl,
    e: ApiFailureResponse.Exception<Unit>,
) {
    collector.emit(handleException(methodName, e.exception, repository.stringUtils))
}
