package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.myprofile.data.model.UserProfileVO
import de.alvenor.videoapp.onboarding.model.requests.UserAnswersRequest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Each method wraps one RetrofitApiService call in a flow and tags its Error and Exception states
 * with the method name.
 */
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService
) : RetroRepository {

    override suspend fun updateWithOnboardingPartiallyCompleted(): Flow<RetrofitDataState<Unit>> {
        // Name of this method, handed to the error and exception handlers
        val methodName = object {}.javaClass.enclosingMethod?.name
        // The flow is cold, so the request runs only when collected, and again on every
        // collection.
        return flow {
            val response = retrofitApiService.updateWithOnboardingPartiallyCompleted()
            onSuccessSuspend(response) { emit(RetrofitDataState.Success(it)) }
            // onErrorSuspend is evaluated first, and its result is the argument to
            // onExceptionSuspend.
            onExceptionSuspend(onErrorSuspend(response) { emit(RetrofitDataState.Error(it, methodName)) }) {
                // Plain this here would be the FlowCollector receiver of flow {}, not the
                // repository.
                emit(RetrofitDataState.Exception(it, methodName, this@RetroRepositoryImpl.javaClass.simpleName))
            }
        }
    }

    override suspend fun updateWithOnboardingSkip(): Flow<RetrofitDataState<Unit>> {
        // Name of this method, handed to the error and exception handlers
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateWithOnboardingSkip()
            onSuccessSuspend(response) { emit(RetrofitDataState.Success(it)) }
            onExceptionSuspend(onErrorSuspend(response) { emit(RetrofitDataState.Error(it, methodName)) }) {
                emit(RetrofitDataState.Exception(it, methodName, this@RetroRepositoryImpl.javaClass.simpleName))
            }
        }
    }

    override suspend fun requestYogaProfile(): Flow<RetrofitDataState<UserProfileVO>> {
        // Name of this method, handed to the error and exception handlers
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestYogaProfile()
            onSuccessSuspend(response) { emit(RetrofitDataState.Success(it)) }
            onExceptionSuspend(onErrorSuspend(response) { emit(RetrofitDataState.Error(it, methodName)) }) {
                emit(RetrofitDataState.Exception(it, methodName, this@RetroRepositoryImpl.javaClass.simpleName))
            }
        }
    }

    override suspend fun updateYogaProfile(body: UserAnswersRequest): Flow<RetrofitDataState<Unit>> {
        // Name of this method, handed to the error and exception handlers
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateYogaProfile(body)
            onSuccessSuspend(response) { emit(RetrofitDataState.Success(it)) }
            onExceptionSuspend(onErrorSuspend(response) { emit(RetrofitDataState.Error(it, methodName)) }) {
                emit(RetrofitDataState.Exception(it, methodName, this@RetroRepositoryImpl.javaClass.simpleName))
            }
        }
    }

}
