package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.ApplyFilterOptionCategoriesResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.VideoSearchResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class RetroRepositoryImpl(private val retrofitApiService: RetrofitApiService) : RetroRepository {

    override suspend fun requestUserVideos(): Flow<RetrofitDataState<UserVideosResponse>> {
        // Name of this function, handed to the error and exception handlers
        val reqName = object {}.javaClass.enclosingMethod?.name
        // Cold flow: nothing is requested until it is collected, and each collection sends a fresh
        // request.
        return flow {
            retrofitApiService.requestUserVideos()
                .also {
                    // Each handler gets this flow's collector as scope; results reach the caller
                    // through the handlers, not through a return value.
                    it.onSuccessSuspend { dataResponse ->
                        requestUserVideosOnSuccess(
                            dataResponse = dataResponse, scope = this@flow
                        )
                    }
                }
                .onErrorSuspend { errorResponse ->
                    requestUserVideosOnError(scope = this@flow, method = reqName)
                }
                .onExceptionSuspend { throwable ->
                    requestUserVideosOnException(
                        scope = this@flow, method = reqName, retroRepository = this@RetroRepositoryImpl
                    )
                }
        }
    }

    override suspend fun requestApplyFilterOptions(
        levels: String?,
        styles: String?,
        teacher_ids: String?,
        efforts: String?,
        more_options: String?,
        duration: String?,
    ): Flow<RetrofitDataState<ApplyFilterOptionCategoriesResponse>> {
        // Name of this function, handed to the error and exception handlers
        val reqName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Arguments are positional and all String?, so their order must match the service's
            // parameter order; a swap still compiles.
            retrofitApiService.requestApplyFilterOptions(levels, styles, teacher_ids, efforts, more_options, duration)
                .also {
                    it.onSuccessSuspend { dataResponse ->
                        requestApplyFilterOptionsOnSuccess(dataResponse = dataResponse, scope = this@flow)
                    }
                }
                .onErrorSuspend { errorResponse ->
                    requestApplyFilterOptionsOnError(errorResponse, method = reqName, scope = this@flow)
                }
                .onExceptionSuspend { throwable ->
                    requestApplyFilterOptionsOnException(
                        scope = this@flow, method = reqName, retroRepository = this@RetroRepositoryImpl
                    )
                }
        }
    }

    override suspend fun requestVideoSearch(
        levels: String?,
        styles: String?,
        teacher_ids: String?,
        efforts: String?,
        more_options: String?,
        title: String?,
        sort_by: String?,
        duration: String?,
        offset: String?,
        limit: String?
    ): Flow<RetrofitDataState<VideoSearchResponse>> {

        // Name of this function, handed to the error and exception handlers
        val reqName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Same positional rule; title and sort_by sit between more_options and duration here.
            retrofitApiService.requestVideoSearch(
                levels, styles, teacher_ids, efforts, more_options, title, sort_by, duration, offset, limit
            ).also {
                it.onSuccessSuspend { dataResponse ->
                    requestVideoSearchOnSuccess(dataResponse = dataResponse, scope = this@flow)
                }
            }
                .onErrorSuspend { errorResponse ->
                    requestVideoSearchOnError(scope = this@flow, method = reqName)
                }
                .onExceptionSuspend { throwable ->
                    requestVideoSearchOnException(scope = this@flow, method = reqName, retroRepository = this@RetroRepositoryImpl)
                }

        }
    }

    override suspend fun requestVideoFilterSearch(
        levels: String?,
        styles: String?,
        teacher_ids: String?,
        efforts: String?,
        more_options: String?,
        sort_by: String?,
        duration: String?,
        offset: String?,
        limit: String?
    ): Flow<RetrofitDataState<VideoSearchResponse>> {

        // Name of this function, handed to the error and exception handlers
        val reqName = object {}.javaClass.enclosingMethod?.name
        return flow {
            // Same argument order as requestVideoSearch without title; a shifted argument would
            // still compile.
            retrofitApiService.requestVideoFilterSearch(
                levels, styles, teacher_ids, efforts, more_options, sort_by, duration, offset, limit
            ).also {
                it.onSuccessSuspend { dataResponse ->
                    requestVideoFilterSearchOnSuccess(dataResponse = dataResponse, scope = this@flow)
                }
            }
                .onErrorSuspend { errorResponse ->
                    requestVideoFilterSearchOnError(scope = this@flow, method = reqName)
                }
                .onExceptionSuspend { throwable ->
                    requestVideoFilterSearchOnException(scope = this@flow, method = reqName, retroRepository = this@RetroRepositoryImpl)
                }
        }
    }
}
