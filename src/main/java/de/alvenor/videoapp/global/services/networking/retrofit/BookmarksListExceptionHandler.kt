/*
 * Converts an exception failure from a BookmarksList call into a state on the flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class BookmarksListExceptionHandler(
    private val collector: FlowCollector<RetrofitDataState<RetrofitApiResponseModel.BookmarksList>>,
    private val methodName: String,
    private val repo: RetroRepositoryImpl
) {
    /**
     * The repository is held only for its stringUtils, which goes to handleException with the
     * method name and the caught exception. invoke suspends until the collector accepts the
     * resulting state.
     */
    suspend operator fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<RetrofitApiResponseModel.BookmarksList>) {
        collector.emit(
            handleException(
                methodName,
                e.exception,
                repo.stringUtils
            )
        )
    }
}
