package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Settings requests (privacy, terms, imprint) and the user video ratings request.
// Each one calls the API service, passes the response through the success,
// error and exception handlers, and returns the result as a flow.
class RetroRepositoryImpl(private val retrofitApiService: RetrofitApiService) : RetroRepository {
    // ------------------------------------------------------------------------------
    //  SETTINGS
    // ------------------------------------------------------------------------------
    override suspend fun requestSettingsPrivacyEn(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages?>> {
        // Taken here rather than inside the flow block, where the anonymous object's enclosing
        // method would be the lambda's instead of this function's. Null if no enclosing method is
        // found.
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name

        // Cold flow: the request runs only when the flow is collected, and runs again on each
        // collection.
        return flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages?>> {
            val response = retrofitApiService.requestSettingsPrivacyEn()
            // The Suspend handler variants let emit be called inside them, and emit must stay in
            // the collector's coroutine.
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            // the exception handler runs on the response returned by the error handler
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(methodName, message()))
            }.onExceptionSuspend {
                // Qualified this, because the plain receiver here is the response. Only exception
                // errors carry the class name.
                emit(RetrofitDataState.Error(methodName, message(), this@RetroRepositoryImpl.javaClass.simpleName))
            }
        }
    }

    override suspend fun requestSettingsTermsEn(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages?>> {
        // Same pattern as the privacy request.
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name

        return flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages?>> {
            val response = retrofitApiService.requestSettingsTermsEn()
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(methodName, message()))
            }.onExceptionSuspend {
                emit(RetrofitDataState.Error(methodName, message(), this@RetroRepositoryImpl.javaClass.simpleName))
            }
        }
    }

    override suspend fun requestSettingsImprintEn(): Flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages?>> {
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name

        return flow<RetrofitDataState<RetrofitApiResponseModel.StaticPages?>> {
            val response = retrofitApiService.requestSettingsImprintEn()
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(methodName, message()))
            }.onExceptionSuspend {
                emit(RetrofitDataState.Error(methodName, message(), this@RetroRepositoryImpl.javaClass.simpleName))
            }
        }
    }

    // ------------------------------------------------------------------------------
    //  USER
    // ------------------------------------------------------------------------------
    override suspend fun requestUserVideoRatings(): Flow<RetrofitDataState<Map<String, Int>?>> {
        // Same pattern as the settings requests. Here success data is a nullable map of strings to
        // ints.
        val methodName = object : Any() {}.javaClass.enclosingMethod?.name

        return flow<RetrofitDataState<Map<String, Int>?>> {
            val response = retrofitApiService.requestUserVideoRatings()
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(methodName, message()))
            }.onExceptionSuspend {
                emit(RetrofitDataState.Error(methodName, message(), this@RetroRepositoryImpl.javaClass.simpleName))
            }
        }
    }
}
