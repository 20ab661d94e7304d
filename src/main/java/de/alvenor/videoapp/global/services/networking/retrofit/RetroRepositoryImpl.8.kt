package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.ArticleViewedRequest
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiRequestBody.ProgramRequest
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitApiResponseModel.ProgramResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Exposes program and article requests as flows. Each request calls the API service and passes
// the response through the success, error and exception handlers.
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService
) : RetroRepository {

    override suspend fun submitLeaveProgram(
        id: String,
        body: ProgramRequest
    ): Flow<RetrofitDataState<ProgramResponse>> {
        // Taken outside the flow builder so it names this repository method; an object created
        // inside the lambda would report the lambda's method instead. The name may be null and is
        // passed to errorReport as it is.
        val methodName = object {}.javaClass.enclosingMethod?.name
        // Cold flow: the API call runs only when the flow is collected, and runs again on each new
        // collection.
        return flow {
            val response: RetrofitApiResponse<ProgramResponse> =
                retrofitApiService.submitLeaveProgram(id, body)
            // apply returns the response itself, so the error and exception handlers below are
            // chained on that same response.
            response.apply {
                onSuccessSuspend {
                    // A success with null data emits nothing, so the flow completes without any
                    // value.
                    data.value?.let {
                        emit(RetrofitDataState.Successful(it))
                    }
                }
            }.onErrorSuspend {
                emit(RetrofitDataState.Error(errorReport(methodName, this)))
            }.onExceptionSuspend {
                // Exceptions are mapped through ErrorTypeCalculator before reporting, while the
                // error branch passes the error response to errorReport directly.
                val errorTypeCalculator =
                    ErrorTypeCalculator(this@RetroRepositoryImpl::class).apply {
                        setException(this@apply, this@onExceptionSuspend, this@RetroRepositoryImpl)
                    }
                emit(
                    RetrofitDataState.Error(
                        errorReport(methodName, errorTypeCalculator.getException())
                    )
                )
            }
        }
    }

    override suspend fun requestRunningPrograms(
        body: ProgramRequest
    ): Flow<RetrofitDataState<ProgramResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response: RetrofitApiResponse<ProgramResponse> =
                retrofitApiService.requestRunningPrograms()
            response.apply {
                onSuccessSuspend {
                    // As in submitLeaveProgram, null data ends the flow with no emission.
                    data.value?.let {
                        emit(RetrofitDataState.Successful(it))
                    }
                }
            }.onErrorSuspend {
                emit(RetrofitDataState.Error(errorReport(methodName, this)))
            }.onExceptionSuspend {
                val errorTypeCalculator =
                    ErrorTypeCalculator(this@RetroRepositoryImpl::class).apply {
                        setException(this@apply, this@onExceptionSuspend, this@RetroRepositoryImpl)
                    }
                emit(
                    RetrofitDataState.Error(
                        errorReport(methodName, errorTypeCalculator.getException())
                    )
                )
            }
        }
    }

    override suspend fun requestCompletedPrograms(
        body: ProgramRequest
    ): Flow<RetrofitDataState<ProgramResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response: RetrofitApiResponse<ProgramResponse> =
                retrofitApiService.requestCompletedPrograms()
            response.apply {
                onSuccessSuspend {
                    // As in submitLeaveProgram, null data ends the flow with no emission.
                    data.value?.let {
                        emit(RetrofitDataState.Successful(it))
                    }
                }
            }.onErrorSuspend {
                emit(RetrofitDataState.Error(errorReport(methodName, this)))
            }.onExceptionSuspend {
                val errorTypeCalculator =
                    ErrorTypeCalculator(this@RetroRepositoryImpl::class).apply {
                        setException(this@apply, this@onExceptionSuspend, this@RetroRepositoryImpl)
                    }
                emit(
                    RetrofitDataState.Error(
                        errorReport(methodName, errorTypeCalculator.getException())
                    )
                )
            }
        }
    }

    override suspend fun requestArticleViewedEvent(
        id: String,
        body: ArticleViewedRequest
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response: RetrofitApiResponse<Unit> =
                retrofitApiService.requestArticleViewedEvent(id, body)
            response.apply {
                // The response type is Unit, so success emits Unit without reading data and never
                // ends empty.
                onSuccessSuspend {
                    emit(RetrofitDataState.Successful(Unit))
                }
            }.onErrorSuspend {
                emit(RetrofitDataState.Error(errorReport(methodName, this)))
            }.onExceptionSuspend {
                val errorTypeCalculator =
                    ErrorTypeCalculator(this@RetroRepositoryImpl::class).apply {
                        setException(this@apply, this@onExceptionSuspend, this@RetroRepositoryImpl)
                    }
                emit(
                    RetrofitDataState.Error(
                        errorReport(methodName, errorTypeCalculator.getException())
                    )
                )
            }
        }
    }

}
