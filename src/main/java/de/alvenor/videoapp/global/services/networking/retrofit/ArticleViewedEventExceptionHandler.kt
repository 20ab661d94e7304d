/*
 * Converts an exception failure from an article-viewed call with no payload into a state on the
 * flow collector.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.FlowCollector

class ArticleViewedEventExceptionHandler(
    private val collector: FlowCollector<RetrofitDataState<Unit>>,
    private val methodName: String,
    private val repo: RetroRepositoryImpl
) {
    /**
     * The result of handleException for the wrapped exception, with the stored method name and the
     * repository's stringUtils, is emitted; invoke suspends until the collector takes it.
     */
    suspend operator fun invoke(e: RetrofitApiResponse.ApiFailureResponse.Exception<Unit>) {
        collector.emit(
            handleException(
                methodName,
                e.exception,
                repo.stringUtils
            )
        )
    }
}
