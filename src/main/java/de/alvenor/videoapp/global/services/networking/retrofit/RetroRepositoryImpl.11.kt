package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.SubmitUserListResponse
import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// User list repository functions that submit and delete user lists and their items, each
// returning a flow of request states.
class RetroRepositoryImpl(private val retrofitApiService: RetrofitApiService) : RetroRepository {

    override suspend fun submitUserList(
        body: RetrofitApiRequestBody.UserList
    ): Flow<RetrofitDataState<SubmitUserListResponse>> {
        // Name of this function, taken from the method enclosing a local anonymous class
        val methodName = object {}.javaClass.enclosingMethod?.name
        // The request runs only when the returned flow is collected, and again on each new
        // collection. Calling this function alone sends nothing.
        return flow {
            val apiResponse = retrofitApiService.submitUserList(body)
            onSuccessSuspend(apiResponse) { emit(RetrofitDataState.Success(it)) }
            // Error handling works on the original response, exception handling on its result
            val errorHandled = onErrorSuspend(apiResponse) { emit(RetrofitDataState.Error(it, methodName)) }
            // Exceptions are emitted as mapped states, so collectors receive them as values and do
            // not have to catch them.
            onExceptionSuspend(errorHandled) { emit(mapException(it, methodName)) }
        }
    }

    override suspend fun deleteUserList(
        id: String
    ): Flow<RetrofitDataState<Unit>> {
        // Taken before the flow block because inside it the anonymous class would belong to the
        // lambda rather than to this function. It may be null, and is then passed as null into
        // errors.
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val apiResponse = retrofitApiService.deleteUserList(id)
            // Any response body is dropped, so success carries only Unit.
            onSuccessSuspend(apiResponse) { emit(RetrofitDataState.Success(Unit)) }
            val errorHandled = onErrorSuspend(apiResponse) { emit(RetrofitDataState.Error(it, methodName)) }
            onExceptionSuspend(errorHandled) { emit(mapException(it, methodName)) }
        }
    }

    override suspend fun deleteUserListItems(
        body: RetrofitApiRequestBody.UserListItems
    ): Flow<RetrofitDataState<UserListsResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val apiResponse = retrofitApiService.deleteUserListItems(body)
            onSuccessSuspend(apiResponse) { emit(RetrofitDataState.Success(it)) }
            val errorHandled = onErrorSuspend(apiResponse) { emit(RetrofitDataState.Error(it, methodName)) }
            onExceptionSuspend(errorHandled) { emit(mapException(it, methodName)) }
        }
    }

    override suspend fun submitUserListItems(
        body: RetrofitApiRequestBody.UserListItems
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val apiResponse = retrofitApiService.submitUserListItems(body)
            onSuccessSuspend(apiResponse) { emit(RetrofitDataState.Success(Unit)) }
            val errorHandled = onErrorSuspend(apiResponse) { emit(RetrofitDataState.Error(it, methodName)) }
            onExceptionSuspend(errorHandled) { emit(mapException(it, methodName)) }
        }
    }
}
