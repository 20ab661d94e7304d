package de.alvenor.videoapp.global.services.networking.retrofit

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Wraps Retrofit requests in flows that report success, error and exception outcomes.
class RetroRepositoryImpl(
    private val retrofitApiService: RetrofitApiService
) : RetroRepository {

    override suspend fun requestFavoritesList(): Flow<RetrofitDataState<RetrofitApiResponseModel.FavoritesList>> {
        // Computed outside the flow block, because inside the lambda the enclosing method would be
        // the lambda's own rather than requestFavoritesList. The name is passed to the error and
        // exception handlers.
        val methodName = object {}.javaClass.enclosingMethod?.name
        // The flow is cold, so the request is sent only when the flow is collected, and again on
        // every collection.
        return flow {
            val response = retrofitApiService.requestFavoritesList()
            onSuccessSuspend(response, requestFavoritesListOnSuccess(this))
            // These run in order, and the value the error handler returns is what the exception
            // handler receives. Each handler is given this flow's collector.
            val errorResponse = onErrorSuspend(response, requestFavoritesListOnError(methodName, this))
            onExceptionSuspend(errorResponse, requestFavoritesListOnException(methodName, this, this@RetroRepositoryImpl))
        }
    }

    override suspend fun requestBookmarksList(): Flow<RetrofitDataState<RetrofitApiResponseModel.BookmarksList>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.requestBookmarksList()
            onSuccessSuspend(response, requestBookmarksListOnSuccess(this))
            val errorResponse = onErrorSuspend(response, requestBookmarksListOnError(methodName, this))
            onExceptionSuspend(errorResponse, requestBookmarksListOnException(methodName, this, this@RetroRepositoryImpl))
        }
    }

    override suspend fun submitAddAsFavourite(id: String): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitAddAsFavourite(id)
            onSuccessSuspend(response, submitAddAsFavouriteOnSuccess(this))
            val errorResponse = onErrorSuspend(response, submitAddAsFavouriteOnError(methodName, this))
            onExceptionSuspend(errorResponse, submitAddAsFavouriteOnException(methodName, this, this@RetroRepositoryImpl))
        }
    }

    override suspend fun submitRemoveFromFavourites(id: String): Flow<RetrofitDataState<Unit>> {
        val methodName = object {}.javaClass.enclosingMethod?.name
        return flow {
            val response = retrofitApiService.submitRemoveFromFavourites(id)
            onSuccessSuspend(response, submitRemoveFromFavouritesOnSuccess(this))
            val errorResponse = onErrorSuspend(response, submitRemoveFromFavouritesOnError(methodName, this))
            onExceptionSuspend(errorResponse, submitRemoveFromFavouritesOnException(methodName, this, this@RetroRepositoryImpl))
        }
    }

}
