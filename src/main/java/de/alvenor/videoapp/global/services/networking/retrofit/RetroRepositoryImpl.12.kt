package de.alvenor.videoapp.global.services.networking.retrofit

import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Each function gets its method name by reflection, calls the API service, and passes
// the response to the response transformers.
class RetroRepositoryImpl(private val retrofitApiService: RetrofitApiService) : RetroRepository {

    override suspend fun requestFindItemInUsersList(
        item_id: Int?,
        item_type: String
    ): Flow<RetrofitDataState<UserListsContainsItemResponse>> {
        // Taken here, outside the flow builder, because an object created inside the lambda would
        // report the lambda's generated method instead of this function's name. Only the error and
        // exception handlers receive it.
        val fName = object {}.javaClass.enclosingMethod?.name
        // The flow is cold, so the request is sent only when the flow is collected, and again on
        // every new collection.
        return flow {
            // apply returns the response itself, so the error and exception handlers below are
            // chained onto the same response as the success handler.
            retrofitApiService.requestFindItemInUsersList(item_id, item_type).apply {
                onSuccessSuspend {
                    onSuccess.retroRepositoryImplMethodSuccess(this@flow)
                }
            }.onErrorSuspend {
                onError.retroRepositoryImplMethodError(this@flow, fName)
            }.onExceptionSuspend {
                onException.retroRepositoryImplMethodFailure(this@flow, fName, this@RetroRepositoryImpl)
            }
        }
    }

    override suspend fun updateUserListsItemsReorder(
        body: RetrofitApiRequestBody.UserListItemsOrderUpdate
    ): Flow<RetrofitDataState<Unit>> {
        // Must stay outside the flow builder, for the same reason as above.
        val fName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.updateUserListsItemsReorder(body).apply {
                onSuccessSuspend {
                    onSuccess.retroRepositoryImplMethodSuccess(this@flow)
                }
            }.onErrorSuspend {
                onError.retroRepositoryImplMethodError(this@flow, fName)
            }.onExceptionSuspend {
                onException.retroRepositoryImplMethodFailure(this@flow, fName, this@RetroRepositoryImpl)
            }
        }
    }

    override suspend fun updateBookmarksLists(
        body: RetrofitApiRequestBody.BookmarksListUpdate
    ): Flow<RetrofitDataState<Unit>> {
        val fName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.updateBookmarksLists(body).apply {
                onSuccessSuspend {
                    onSuccess.retroRepositoryImplMethodSuccess(this@flow)
                }
            }.onErrorSuspend {
                onError.retroRepositoryImplMethodError(this@flow, fName)
            }.onExceptionSuspend {
                onException.retroRepositoryImplMethodFailure(this@flow, fName, this@RetroRepositoryImpl)
            }
        }
    }

    override suspend fun requestUserAccountDeletion(): Flow<RetrofitDataState<Unit>> {
        val fName = object {}.javaClass.enclosingMethod?.name
        return flow {
            retrofitApiService.requestUserAccountDeletion().apply {
                onSuccessSuspend {
                    onSuccess.retroRepositoryImplMethodSuccess(this@flow)
                }
            }.onErrorSuspend {
                onError.retroRepositoryImplMethodError(this@flow, fName)
            }.onExceptionSuspend {
                onException.retroRepositoryImplMethodFailure(this@flow, fName, this@RetroRepositoryImpl)
            }
        }
    }
}
