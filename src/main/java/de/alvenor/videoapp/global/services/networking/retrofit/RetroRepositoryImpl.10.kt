package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionCategoriesResponse
import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class RetroRepositoryImpl : RetroRepository {
    private val retrofitApiService: RetrofitApiService = RetrofitApiInstance.retrofitApiService

    override suspend fun requestFilterOptionCategories(): Flow<RetrofitDataState<FilterOptionCategoriesResponse>> {
        // Name of the calling repository method, resolved through an anonymous object's enclosing method
        val methodName = object {}.javaClass.enclosingMethod?.name
        // Read before flow {}: inside its lambda, enclosingMethod would name the lambda's
        // generated method instead of this one. If it is null, Error and Exception carry null.
        return flow {
            // The flow is cold, so this request runs only when the flow is collected, and again on
            // every new collect.
            val response = retrofitApiService.requestFilterOptionCategories()
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                // Only the method name is kept; the status and body of the failed response are not
                // passed on.
                emit(RetrofitDataState.Error(methodName))
            }.onExceptionSuspend {
                // The message may be null when the exception has none.
                emit(RetrofitDataState.Exception(exception.message, methodName))
            }
        }
    }

    override suspend fun deleteUserOrderListener(): Flow<RetrofitDataState<Unit>> {
        // Resolved outside the flow for the same reason as in requestFilterOptionCategories.
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.deleteUserOrderListener()
            response.onSuccessSuspend {
                // A Unit response has no body to forward, so Success is emitted without data.
                emit(RetrofitDataState.Success())
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(methodName))
            }.onExceptionSuspend {
                emit(RetrofitDataState.Exception(exception.message, methodName))
            }
        }
    }

    override suspend fun requestUserLists(): Flow<RetrofitDataState<UserListsResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestUserLists()
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(methodName))
            }.onExceptionSuspend {
                emit(RetrofitDataState.Exception(exception.message, methodName))
            }
        }
    }

    override suspend fun requestUserList(id: String): Flow<RetrofitDataState<UserListItemsResponse>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestUserList(id = id)
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success(data))
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(methodName))
            }.onExceptionSuspend {
                emit(RetrofitDataState.Exception(exception.message, methodName))
            }
        }
    }

    override suspend fun updateUserList(
        id: String,
        body: RetrofitApiRequestBody.UserList
    ): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.updateUserList(id = id, body = body)
            response.onSuccessSuspend {
                emit(RetrofitDataState.Success())
            }
            response.onErrorSuspend {
                emit(RetrofitDataState.Error(methodName))
            }.onExceptionSuspend {
                emit(RetrofitDataState.Exception(exception.message, methodName))
            }
        }
    }
}
