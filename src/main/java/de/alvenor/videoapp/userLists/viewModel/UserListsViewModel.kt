/*
 * Exposes the user-lists operations of UserListsUseCase to the UI, mostly as one-line delegations
 * that return Bolts tasks. On construction it resolves the videos model and the API request
 * service from Koin and hands both to the use case. The sync flag and the current lists are read
 * from the use case rather than stored here. The one composed flow is updateItemMappingWithLists,
 * which may first run a favourite toggle command and then updates the video's bookmark-list
 * mapping.
 */
package de.alvenor.videoapp.userLists.viewModel

import android.content.Context

import bolts.Task

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.command.video.HandleFavoriteCommand
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.userLists.data.dataModel.UserList
import de.alvenor.videoapp.userLists.data.network.UpdateItemMappingWithListsRequest
import de.alvenor.videoapp.userLists.data.network.UserListItemReorderRequest
import de.alvenor.videoapp.userLists.data.network.UserListItemRequest
import de.alvenor.videoapp.userLists.data.network.UserListsContainsItemResponse
import de.alvenor.videoapp.userLists.domain.UserListsUseCase

import java.util.Locale

import org.koin.java.KoinJavaComponent

class UserListsViewModel(
  private val useCase: UserListsUseCase,
  val connectivityModel: IConnectivityModel,
) : BaseViewModel() {
  enum class ListCreatedPlace(val createdPlace: String) {
    ONBOARDING("onboarding"),
    HOME_PAGE("home_page"),
    VIDEO_PAGE("video_page")
  }

  private val mVideosModel: IVideosModel = KoinJavaComponent.get(IVideosModel::class.java)
  /**
   * Declared lazy, but the init block reads it, so Koin resolves it during construction anyway.
   */
  private val mApiRequestService: IApiRequestService by KoinJavaComponent.inject(IApiRequestService::class.java)

  /**
   * Wires both resolved services into the use case as soon as the view model exists.
   */
  init {
    useCase.mApiRequestService = mApiRequestService
    useCase.mVideosModel = mVideosModel
  }

  /**
   * Backed entirely by the use case, so the flag is shared with anything else holding the same use
   * case instance.
   */
  var areUserListsSyncedOnStart: Boolean
    get() = useCase.areUserListsSyncedOnStart
    set(value) {
      useCase.areUserListsSyncedOnStart = value
    }

  val userLists: List<UserList>
    get() = useCase.userLists

  /**
   * Initial loading and refreshing both run the same sync call.
   */
  fun initUserLists(): Task<List<UserList>> = useCase.syncUserLists()
  /**
   * Renamed on the JVM because the userLists property already produces a getUserLists() getter
   * with the same signature.
   */
  @JvmName("getUserLists_2")
  fun getUserLists(): Task<List<UserList>> = useCase.getUserLists()
  fun refreshUserLists(): Task<List<UserList>> = useCase.syncUserLists()
  fun createUserList(
    newListName: String,
    createdPlace: ListCreatedPlace,
    itemIds: List<Int>? = null
  ): Task<Pair<Int, List<UserList>>> =
    useCase.createUserList(newListName, createdPlace, itemIds)
  fun renameUserList(listId: Int, newListName: String) = useCase.renameUserList(listId, newListName)
  fun getUserListItems(listId: Int) = useCase.getUserListItems(listId)
  fun deleteUserList(listId: Int): Task<List<UserList>> = useCase.deleteUserList(listId)
  fun getBookmarksListContainsItem(itemRequest: UserListItemRequest): Task<UserListsContainsItemResponse> =
    useCase.getBookmarksListContainsItem(itemRequest)

  private fun addUserListItem(userListItem: UserListItemRequest): Task<List<UserList>> {
    return useCase.addUserListItem(userListItem)
  }

  fun updateItemMappingWithLists(videoVO: FirestoreVideoVO, isFavouriteSelected: Boolean, selectedBookmarksList: List<Int>): Task<List<UserList>> {
    // The favourite command runs only when the requested state differs from the current favourites
    // list. For example, if video 7 is already a favourite and isFavouriteSelected is false, this
    // is a removal. If it is selected as true instead, neither flag is set.
    val isAddVideoToFavourite = isFavouriteSelected && !useCase.getFavouritesList().contains(videoVO.videoId)
    val isRemoveVideoFromFavourite = !isFavouriteSelected && useCase.getFavouritesList().contains(videoVO.videoId)
    return if (isAddVideoToFavourite || isRemoveVideoFromFavourite) {
      // continueWithTask starts the list update once the command task completes, whether it
      // succeeded or failed, so the mapping update is sent either way.
      HandleFavoriteCommand(videoVO).execute().continueWithTask {
        updateUserListsInternally(selectedBookmarksList, videoVO)
      }
    } else {
      updateUserListsInternally(selectedBookmarksList, videoVO)
    }
  }

  private fun updateUserListsInternally(selectedBookmarksList: List<Int>, videoVO: FirestoreVideoVO): Task<List<UserList>> {
    // Builds the mapping request from the selected list ids and the video's id.
    val request = UpdateItemMappingWithListsRequest(bookmarks_list_ids = selectedBookmarksList, item_id = videoVO.videoId)
    return useCase.updateUserLists(videoVO, request)
  }

  fun isFavourite(videoId: Int) = useCase.isFavourite(videoId)
  fun isBookmarked(videoId: Int) = useCase.isBookmarked(videoId)
  fun isAlreadySuggestedToAddAsFav(videoId: Int, context: Context) =
    useCase.isAlreadySuggestedToAddAsFav(videoId, context)
  fun setAlreadySuggestedToAddAsFav(videoId: Int, context: Context) =
    useCase.setAlreadySuggestedToAddAsFav(videoId, context)

  private fun removeUserListItem(userListItem: UserListItemRequest): Task<List<UserList>> {
    return useCase.removeUserListItem(userListItem)
  }

  fun reorderUserListItem(userListItemReorderRequest: UserListItemReorderRequest) =
    useCase.reorderUserListItem(userListItemReorderRequest)

  val favouritesCount
    get() = useCase.getUserFavouritesCount()

  /**
   * Returns true when there is no context to check, otherwise only when the locale derived from
   * the context equals Locale.GERMAN.
   */
  fun shouldShowShareButton(context: Context?) =
    context == null || InternationalizationManager.getLocaleFromContext(context) == Locale.GERMAN

}
