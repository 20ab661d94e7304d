/*
 * Keeps the user's bookmark lists in step with a REST backend through IApiRequestService and Bolts
 * tasks, and holds the last fetched lists in userLists. Each network method builds a JSON body or
 * query and sends the request. In its first continuation it rethrows a faulted request, so the
 * failure reaches the caller, and logs the raw result. Create, rename, add, remove and update then
 * re-fetch every list through syncUserLists, which replaces the cache, while delete trims the
 * cache locally and reorder leaves it untouched. Favourite and bookmark state is read from
 * IVideosModel, and SharedPreferences remembers which videos were already suggested as favourites.
 */
package de.alvenor.videoapp.userLists.domain

import android.content.Context
import android.util.Log

import bolts.Continuation
import bolts.Task

import com.google.gson.Gson

import de.alvenor.videoapp.global.command.setup.SetupServerDeliveredVideosCommand
import de.alvenor.videoapp.global.command.video.RefreshBookmarksCommand
import de.alvenor.videoapp.global.command.video.RefreshFavoritesCommand
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.userLists.data.dataModel.UserList
import de.alvenor.videoapp.userLists.data.network.SubmitUserListResponse
import de.alvenor.videoapp.userLists.data.network.UpdateItemMappingWithListsRequest
import de.alvenor.videoapp.userLists.data.network.UserListItemReorderRequest
import de.alvenor.videoapp.userLists.data.network.UserListItemRequest
import de.alvenor.videoapp.userLists.data.network.UserListItemsResponse
import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse
import de.alvenor.videoapp.userLists.data.network.UserListsResponse
import de.alvenor.videoapp.userLists.viewModel.UserListsViewModel

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject

class UserListsUseCase {
    /**
     * Cached lists; syncUserLists swaps in a new list object, while deleteUserList removes entries
     * from whichever object is current, so a caller holding an older reference stops seeing later
     * syncs.
     */
    var userLists: MutableList<UserList> = mutableListOf()
    var areUserListsSyncedOnStart = false

    /**
     * Both dependencies must be assigned before any network or favourite method runs; touching
     * them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mVideosModel: IVideosModel
    lateinit var mApiRequestService: IApiRequestService


    /**
     * Runs during construction, before the lateinit fields can be assigned from outside; passing
     * null keeps the success callbacks from reading mVideosModel, so this call does not depend on
     * injection.
     */
    init {
        refreshFavouritesLists(null)
        SetupServerDeliveredVideosCommand().execute();
    }

    /**
     * Starts the favourites and bookmarks refresh commands independently and returns without
     * waiting, so callers cannot observe completion or failure. When a video is given, each
     * success re-reads its flag from mVideosModel and posts its own VideoDataChangedEvent, so one
     * video can produce two events.
     */
    private fun refreshFavouritesLists(videoVo: FirestoreVideoVO?) {
        RefreshFavoritesCommand().execute().onSuccess {
            // we need to mutually set the new status to the object which is shown on video list
            if (videoVo != null){
                videoVo.isFavorite = mVideosModel.isFavourite(videoVo.videoId)
                EventBus.getDefault().post(VideoDataChangedEvent(videoVo))
            }
        }

        RefreshBookmarksCommand().execute().onSuccess {
            // we need to mutually set the new status to the object which is shown on video list
            if (videoVo != null) {
                videoVo.isBookmarked = mVideosModel.isBookmarked(videoVo.videoId)
                EventBus.getDefault().post(VideoDataChangedEvent(videoVo))
            }
        }
    }

    /**
     * Replaces the cache only when the fetch yields a non-null list, then returns the cache
     * itself. With Bolts, a faulted task has a null result, so a failed fetch still completes
     * successfully here, carrying the previous cache.
     */
    fun syncUserLists(): Task<List<UserList>> {
        return getUserLists().continueWith(Continuation {
            it.result?.toMutableList()?.let { userLists ->
                this.userLists = userLists
                Log.d("UserListsUseCase", "syncUserLists() --> ${this.userLists.joinToString(",")}")
            }
            userLists
        })
    }

    /**
     * GETs all lists, treats the response as a String, and lets Gson map it onto
     * UserListsResponse, returning only its lists field.
     */
    fun getUserLists(): Task<List<UserList>> {
        return mApiRequestService.request(Constants.APIPath.UserLists.path(), ApiRequestService.Method.GET)
            .continueWith(Continuation {
            if (it.isFaulted) {
                throw it.error
            }
            val logStr =
                it.result?.let { result -> result.toString() }
                    ?: it.error?.toString() ?: "_"
            Log.d("ULVM_getUserLists", logStr)

            Gson().fromJson((it.result as String).toString(), UserListsResponse::class.java).lists
        })
    }

    /**
     * POSTs a new list titled newListName with item type "Video" and the place it was created. The
     * chain parses the new id, re-syncs only when an id came back, and pairs the id with the
     * synced lists; for example, a response id of 42 resolves to Pair(42, lists).
     */
    fun createUserList(newListName: String, createdPlace: UserListsViewModel.ListCreatedPlace, itemIds: List<Int>?): Task<Pair<Int, List<UserList>>> {
        val body = JSONObject()
        body.put("title", newListName)
        body.put("item_type", "Video")
        body.put("created_place", createdPlace.createdPlace)
        // With null the key is left out of the body; an empty list is sent as an empty array.
        itemIds?.let{ body.put("item_ids", JSONArray(it)) }

        // Shared by the three continuations; their order guarantees it is written before the later
        // steps read it.
        var createdItem: Int? = null
        return mApiRequestService.request(Constants.APIPath.UserLists.path(), ApiRequestService.Method.POST, body)
            .continueWith(Continuation {
                if (it.isFaulted) {
                    throw it.error
                }
                val logStr =
                    it.result?.let { result -> result.toString() }
                        ?: it.error?.toString() ?: "_"
                Log.d("ULVM_createUserList", logStr)

                val createdList = Gson().fromJson((it.result as JSONObject).toString(), SubmitUserListResponse::class.java)
                createdItem = createdList?.id
            }).onSuccessTask(Continuation {
                val item = createdItem
                return@Continuation if (item != null) {
                    syncUserLists()
                } else {
                    // A response without an id faults the chain, so the final onSuccess is skipped
                    // and the caller receives this error.
                    return@Continuation Task.forError(java.lang.Exception("no created item returned!"))
                }
            }).onSuccess { task ->
                createdItem?.let {
                    Pair(it, task.result)
                }
            }
    }

    /**
     * PUTs the new title to the list's own path (base path plus "/" plus listId), then re-fetches
     * all lists, so the returned lists include the rename.
     */
    fun renameUserList(listId: Int, newListName: String) : Task<List<UserList>>{
        val body = JSONObject()
        body.put("title", newListName)

        return mApiRequestService.request(Constants.APIPath.UserLists.path() + "/" + listId, ApiRequestService.Method.PUT, body)
            .continueWith {
                if (it.isFaulted) {
                    throw it.error
                }
                val logStr =
                    it.result?.let { result -> result.toString() }
                        ?: it.error?.toString() ?: "_"
                Log.d("ULVM_renameUserList", logStr)
            }.onSuccessTask(Continuation {
                syncUserLists()
            })
    }

    /**
     * Returns null without any request when listId is zero or negative (listId 0 gives null), so
     * callers must handle a null task as well as a faulted one.
     */
    fun getUserListItems(listId: Int) : Task<UserListItemsResponse>? {
        if (listId > 0) {
            return mApiRequestService.request(Constants.APIPath.UserLists.path() + "/" + listId, ApiRequestService.Method.GET, null)
                .continueWith(Continuation {
                    if (it.isFaulted) {
                        throw it.error
                    }
                    val logStr =
                        it.result?.let { result -> result.toString() }
                            ?: it.error?.toString() ?: "_"
                    Log.d("ULVM_getUserList", logStr)

                    Gson().fromJson((it.result as JSONObject).toString(),
                        UserListItemsResponse::class.java)
                })
        }
        return null
    }

    /**
     * Does not re-sync. After the server accepts the delete, it removes every cached entry with
     * this id and returns the same mutable cache object; an id that is not cached leaves it
     * unchanged.
     */
    fun deleteUserList(listId: Int) : Task<List<UserList>>{
        return mApiRequestService.request(Constants.APIPath.UserLists.path() + "/" + listId, ApiRequestService.Method.DELETE, null)
            .continueWith(Continuation {
                if (it.isFaulted) {
                    throw it.error
                }
                val logStr =
                    it.result?.let { result -> result.toString() }
                        ?: (it.error?.toString() + "listId: $listId")
                Log.d("ULVM_deleteUserList", logStr)
            }).onSuccess {
                userLists.also{ userListsMutable ->
                    userListsMutable.removeAll{ it.id == listId}
                }
            }
    }

    /**
     * POSTs a single list/item pairing to the items endpoint and then re-syncs, so the returned
     * lists reflect the addition.
     */
    fun addUserListItem(userListItem: UserListItemRequest) : Task<List<UserList>> {
        val body = JSONObject()
        body.put("bookmarks_list_id", userListItem.bookmarks_list_id)
        body.put("item_id", userListItem.item_id)
        body.put("item_type", userListItem.item_type)

        return mApiRequestService.request(Constants.APIPath.UserListItems.path(), ApiRequestService.Method.POST, body)
            .continueWith(Continuation {
                if (it.isFaulted) {
                    throw it.error
                }
                val logStr =
                    it.result?.let { result -> result.toString() }
                        ?: it.error?.toString() ?: "_"
                Log.d("ULVM_addUserListItem", logStr)
            }).onSuccessTask(Continuation {
                syncUserLists()
            })
    }

    /**
     * Sends the whole array of list ids for one item in a single PUT. On success it starts the
     * favourite and bookmark refresh for videoVO, which updates its flags and posts events. It
     * then re-syncs. The returned task follows only the sync, not the refresh.
     */
    fun updateUserLists(videoVO: FirestoreVideoVO, request: UpdateItemMappingWithListsRequest) : Task<List<UserList>> {
        val body = JSONObject()
        body.put("bookmarks_list_ids", JSONArray(request.bookmarks_list_ids))
        body.put("item_id", request.item_id)
        body.put("item_type", request.item_type)

        return mApiRequestService.request(Constants.APIPath.UpdateBookmarksLists.path(), ApiRequestService.Method.PUT, body)
            .continueWith(Continuation {
                if (it.isFaulted) {
                    throw it.error
                }
                val logStr =
                    it.result?.let { result -> result.toString() }
                        ?: it.error?.toString() ?: "_"
                Log.d("ULVM_addUserListItem", logStr)
            }).continueWithTask(Continuation {
                // Catches a fault from the previous step, because continueWithTask also runs on
                // failure; rethrowing keeps the refresh and the sync from running after a failed
                // request.
                if (it.isFaulted) {
                    throw it.error
                }

                refreshFavouritesLists(videoVO)

                syncUserLists()
            })
    }

    /**
     * Sends the pairing in the body of a DELETE, then re-syncs.
     */
    fun removeUserListItem(userListItem: UserListItemRequest) : Task<List<UserList>> {
        val body = JSONObject()
        body.put("bookmarks_list_id", userListItem.bookmarks_list_id)
        body.put("item_id", userListItem.item_id)
        body.put("item_type", userListItem.item_type)

        return mApiRequestService.request(Constants.APIPath.UserListItems.path(), ApiRequestService.Method.DELETE, body)
            .continueWith(Continuation {
                if (it.isFaulted) {
                    throw it.error
                }
                val logStr =
                    it.result?.let { result -> result.toString() }
                        ?: it.error?.toString() ?: "_"
                Log.d("ULVM_removeUserListItem", logStr)
            }).onSuccessTask(Continuation {
                syncUserLists()
            })
    }

    /**
     * The result is the Unit from the logging continuation. No re-sync happens, so the cached
     * lists keep their old item order until the next sync.
     */
    fun reorderUserListItem(userListItemReorderRequest: UserListItemReorderRequest) : Task<Any> {
        val body = JSONObject()
        body.put("bookmarks_list_id", userListItemReorderRequest.bookmarks_list_id)
        body.put("item_id", userListItemReorderRequest.item_id)
        body.put("target_position", userListItemReorderRequest.target_position)
        body.put("item_type", userListItemReorderRequest.item_type)

        return mApiRequestService.request(Constants.APIPath.ReorderUserListsItems.path(), ApiRequestService.Method.PUT, body)
            .continueWith(Continuation {
                if (it.isFaulted) {
                    throw it.error
                }
                val logStr =
                    it.result?.let { result -> result.toString() }
                        ?: it.error?.toString() ?: "_"
                Log.d("ULVM_reorderUserItem", logStr)
            })
    }

    /**
     * Builds the query by interpolating item_id and item_type straight into the path. It parses
     * which lists hold the item and leaves the cache untouched.
     */
    fun getBookmarksListContainsItem(itemRequest: UserListItemRequest): Task<UserListsContainsItemResponse> {
        return mApiRequestService.request(Constants.APIPath.FindItemInUsersList.path() + "?item_id=${itemRequest.item_id}&item_type=${itemRequest.item_type}", ApiRequestService.Method.GET, null)
            .continueWith(Continuation {
                if (it.isFaulted) {
                    throw it.error
                }
                val logStr =
                    it.result?.let { result -> result.toString() }
                        ?: it.error?.toString() ?: "_"
                Log.d("ULVM_getUserList", logStr)

                Gson().fromJson((it.result as JSONObject).toString(),
                    UserListsContainsItemResponse::class.java)
            })
    }

    /**
     * Like the checks below, this reads the in-memory model with no network call, so it reflects
     * the last completed favourites/bookmarks refresh.
     */
    fun getUserFavouritesCount() = mVideosModel.favoritesList.size



    fun isFavourite(videoId: Int): Boolean = mVideosModel.favoritesList.contains(videoId)

    fun isBookmarked(videoId: Int): Boolean = mVideosModel.bookmarksList.contains(videoId)

    fun getFavouritesList(): List<Int> = mVideosModel.favoritesList

    /**
     * Looks up the key "id:<videoId>" and treats a stored value other than the -1 default as
     * already suggested; after setAlreadySuggestedToAddAsFav(7, …), key "id:7" holds 7 and this
     * returns true.
     */
    fun isAlreadySuggestedToAddAsFav(videoId: Int, context: Context): Boolean =
        context.getSharedPreferences(YE_USER_LISTS, Context.MODE_PRIVATE).getInt("id:$videoId", -1) != -1

    fun setAlreadySuggestedToAddAsFav(videoId: Int, context: Context) {
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // an immediate isAlreadySuggestedToAddAsFav in the same process already sees the key.
        context.getSharedPreferences(YE_USER_LISTS, Context.MODE_PRIVATE).edit()
            .putInt("id:$videoId", videoId).apply()
    }


    companion object{
        private const val YE_USER_LISTS = "YE_USER_LISTS"
    }
}
