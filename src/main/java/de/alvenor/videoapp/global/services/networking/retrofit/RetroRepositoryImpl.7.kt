package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Retrofit-backed submit operations. Each one calls the API service and hands the
// response to the success, error and exception handlers, emitting the results as a flow.
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService,
) : RetroRepository {
    /**
     * The method name is read here, before the flow block, because inside that lambda the
     * enclosing method would be the lambda's own rather than this one.
     */
    override suspend fun submitPurchaseAbo(body: RetrofitApiRequestBody.PurchaseSubscription): Flow<RetrofitDataState<Unit>> {
        // Name of this method, resolved through the enclosing method of an anonymous object
        val methodName = object {}.javaClass.enclosingMethod?.name
        // The flow is cold: no request is sent until it is collected, and each collection sends
        // the request again.
        return flow {
            // apply returns the response itself, so the error and exception handlers still chain
            // onto it after the success handler.
            retrofitApiService.submitPurchaseAbo(body)
                .apply { onSuccessSuspend { emit(RetrofitDataState.Success(data)) } }
                .onErrorSuspend { emit(RetrofitDataState.Error(methodName, message())) }
                .onExceptionSuspend {
                    // Exceptions are reported in the same Error shape as HTTP errors, so
                    // collectors cannot tell the two apart.
                    emit(RetrofitDataState.Error(methodName, message()))
                    this@RetroRepositoryImpl.javaClass.simpleName
                }
        }
    }

    /**
     * Same pattern as submitPurchaseAbo, with the id sent alongside the body.
     */
    override suspend fun submitVideoRating(
        id: String,
        body: RetrofitApiRequestBody.VideoRating,
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.VideoRating>> {
        // Name of this method, resolved through the enclosing method of an anonymous object
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.submitVideoRating(id, body)
                .apply { onSuccessSuspend { emit(RetrofitDataState.Success(data)) } }
                .onErrorSuspend { emit(RetrofitDataState.Error(methodName, message())) }
                .onExceptionSuspend {
                    emit(RetrofitDataState.Error(methodName, message()))
                    this@RetroRepositoryImpl.javaClass.simpleName
                }
        }
    }

    /**
     * Same pattern as submitPurchaseAbo.
     */
    override suspend fun submitVideoWatchedEvent(body: RetrofitApiRequestBody.VideoWatched): Flow<RetrofitDataState<RetrofitApiResponseModel.VideoWatched>> {
        // Name of this method, resolved through the enclosing method of an anonymous object
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.submitVideoWatchedEvent(body)
                .apply { onSuccessSuspend { emit(RetrofitDataState.Success(data)) } }
                .onErrorSuspend { emit(RetrofitDataState.Error(methodName, message())) }
                .onExceptionSuspend {
                    emit(RetrofitDataState.Error(methodName, message()))
                    this@RetroRepositoryImpl.javaClass.simpleName
                }
        }
    }

    // endregion Submit

    // region join
    override suspend fun submitJoinProgram(
        id: String,
        body: RetrofitApiRequestBody.ProgramRequest,
    ): Flow<RetrofitDataState<RetrofitApiResponseModel.ProgramResponse>> {
        // Name of this method, resolved through the enclosing method of an anonymous object
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.submitJoinProgram(id, body)
                .apply { onSuccessSuspend { emit(RetrofitDataState.Success(data)) } }
                .onErrorSuspend { emit(RetrofitDataState.Error(methodName, message())) }
                .onExceptionSuspend {
                    emit(RetrofitDataState.Error(methodName, message()))
                    this@RetroRepositoryImpl.javaClass.simpleName
                }
        }
    }
}
