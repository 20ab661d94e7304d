/*
 * Keeps the user's favorite and bookmarked video ids and star ratings in memory, and merges those
 * ratings into video records fetched from the Firestore video service. The fetch methods wrap the
 * service's Bolts tasks: failures pass through, and results go through getParsedVideoData, so
 * setUserRatings must run before a fetch for stars to appear. The refresh tasks fill the favorite
 * and bookmark lists from the API request service. Every replacement of either list, and each add
 * or remove that changes favorites, posts a FavoritesListChangedEvent on the default EventBus.
 */
package de.alvenor.videoapp.global.model

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.events.FavoritesListChangedEvent
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.parser.BookmarksParser
import de.alvenor.videoapp.global.model.parser.FavoritesParser
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService
import de.alvenor.videoapp.home.models.FirestoreRecentVideosModel

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class VideosModel : IVideosModel {

    /**
     * Maps a video id string to the user's stars. It stays null until setUserRatings is called,
     * and until then parsed videos keep whatever userStars they already carry.
     */
    private var _ratings: Map<String, Int>? = null
    /**
     * The setter copies the given list into a new one, so later changes to the caller's list do
     * not reach this field, and then posts both lists. In-place add and remove bypass the setter,
     * so those paths post their own event.
     */
    override var favoritesList: MutableList<Int> = ArrayList()
        private set(value) {
            field = value.toMutableList()
            EventBus.getDefault().post(FavoritesListChangedEvent(favoritesList, bookmarksList))
        }
    /**
     * Works like favoritesList, and it posts the same event type carrying both lists.
     */
    override var bookmarksList: MutableList<Int> = ArrayList()
        private set(value) {
            field = value.toMutableList()
            EventBus.getDefault().post(FavoritesListChangedEvent(favoritesList, bookmarksList))
        }

    private val mApiRequestService: IApiRequestService = KoinJavaComponent.get(IApiRequestService::class.java)
    private val newsVideosModel: FirestoreRecentVideosModel = KoinJavaComponent.get(FirestoreRecentVideosModel::class.java)
    /**
     * The field is injected lazily under the interface key but typed as the concrete class, so the
     * bound instance must be a FirestoreVideoService, or the first access fails.
     */
    private val firestoreVideoService: FirestoreVideoService by KoinJavaComponent.inject(IFirestoreVideoService::class.java)

    override fun setUserRatings(ratings: Map<String, Int>) {
        // Stores the map reference itself. Videos already returned are not updated; only later
        // calls to getParsedVideoData apply it.
        this._ratings = ratings;
    }

    override fun getVideosForCategoryId(context: Context, categoryId: Int, offset:Int, limit: Int): Task<List<FirestoreVideoVO>> {
        val taskCompletionSource = TaskCompletionSource<List<FirestoreVideoVO>>()
        // A faulted service task forwards its error. Otherwise, once complete, the id-keyed map is
        // parsed and becomes the result of the returned task.
        firestoreVideoService.getVideosForCategoryId(context, categoryId, offset, limit).continueWith { task ->
            if (task.isFaulted) {
                taskCompletionSource.trySetError(task.error)
            } else if (task.isCompleted) {
                val data = task.result
                taskCompletionSource.setResult(getParsedVideoData(data))
            }
            // The continuation's own return value is never read; callers only see
            // taskCompletionSource.task.
            task
        }
        return taskCompletionSource.task
    }

    override fun getVideosWithIds(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>> {
        val taskCompletionSource = TaskCompletionSource<List<FirestoreVideoVO>>()
        // Unlike the category fetch, every non-faulted outcome is parsed here.
        firestoreVideoService.getVideosWithIds(context, videoIds).continueWith { task ->
            if (task.isFaulted) {
                taskCompletionSource.trySetError(task.error)
            } else {
                val data = task.result
                taskCompletionSource.setResult(getParsedVideoData(data))
            }
            task
        }
        return taskCompletionSource.task
    }


    /**
     * Merges video data with user data.
     */
    override fun getParsedVideoData(videos: Map<String, FirestoreVideoVO>): List<FirestoreVideoVO> {
        // Only ratings whose key matches a video key are applied, and the change is made on the
        // passed objects themselves. For example, ratings {"12":4} and videos keyed "12" and "15"
        // set userStars 4 on video 12 and leave video 15 unchanged.
        if (_ratings?.isNotEmpty() == true) {
            _ratings!!.onEach {
                val userStars = it.value
                val videoVO = videos[it.key]
                if (videoVO != null) {
                    videoVO.userStars = userStars
                }
            }
        }

        // A new list in the map's iteration order, so editing it does not alter the map.
        return ArrayList(videos.values)
    }

    override fun isFavourite(videoId: Int): Boolean {
        return favoritesList.contains(videoId)
    }

    override fun isBookmarked(videoId: Int): Boolean {
        return bookmarksList.contains(videoId)
    }


    override fun getVideoWithID(context: Context, videoID: String): Task<FirestoreVideoVO> {
        // An empty id gives a finished task without a video, so callers must handle a null result.
        if(videoID.isNullOrEmpty()) return Task.forResult(null)

        // The single video is wrapped in a one-entry map keyed by its id string, so the same
        // rating merge applies. onSuccess skips the lambda and passes faults through.
        return firestoreVideoService.getVideoVO(context, videoID).onSuccess { getParsedVideoData(mapOf(it.result.videoId.toString() to it.result)).first() }
    }


    override fun getVideoVoPerSubTitle(context: Context, keyWord: String, limit: Int): Task<List<FirestoreVideoVO>> {
        // An empty keyword returns an empty list without calling the service.
        return if(keyWord.isNullOrEmpty()) {
            Task.forResult(ArrayList<FirestoreVideoVO>())
        }
        else{
            firestoreVideoService.getVideoVoPerSubTitle(context, keyWord, limit);
        }
    }

    override fun reset(){
        // Only favorites are cleared; bookmarks and ratings remain. The setter posts the change
        // event.
        favoritesList = ArrayList()
    }


    override fun onAddedToFavorites(videoVo: FirestoreVideoVO) {
        // The id is inserted at the front in place. An id that is already present gets a second
        // entry.
        favoritesList.add(0, videoVo.videoId)
        // Make sure the video data shows up as first video in the favorites list.
        videoVo.defaultSortIndices!![FirestoreCategoryVO.Type.UserFavorites] = 0
        newsVideosModel.updateData(videoVo) // Update "news" category collection line.
        EventBus.getDefault().post(VideoDataChangedEvent(videoVo))
        EventBus.getDefault().post(FavoritesListChangedEvent(favoritesList, bookmarksList))
    }


    override fun onRemovedFromFavorites(videoVo: FirestoreVideoVO) {
        // Only the first occurrence is removed. An absent id changes nothing and posts no events.
        val index = favoritesList.indexOf(videoVo.videoId)
        if(index != -1) {
            favoritesList.removeAt(index)
            newsVideosModel.updateData(videoVo) // Update "news" category collection line.
            EventBus.getDefault().post(VideoDataChangedEvent(videoVo))
            EventBus.getDefault().post(FavoritesListChangedEvent(favoritesList, bookmarksList))
        }
    }


    override fun refreshFavoritesTask(): Task<JSONObject> {
        // On success, the parsed ids replace favoritesList through the setter, which posts the
        // event. The original task with the raw JSON is still handed to the caller.
        return mApiRequestService.request(Constants.APIPath.FavoritesList.path()+"?only_ids=true", ApiRequestService.Method.GET, null)
                .continueWithTask {  task ->
                    return@continueWithTask if (task.isFaulted) {
                        // The error is rewrapped in a failed task so the caller sees it and the
                        // parser never runs.
                        val taskCompletionSource = TaskCompletionSource<JSONObject>()
                        taskCompletionSource.setError(task.error)
                        taskCompletionSource.task

                    } else {
                        var data = task.result
                        val parser = FavoritesParser()
                        favoritesList = parser.parse(data)
                        Log.d("VideosModel", "refreshFavoritesTask() --> ${favoritesList.joinToString(",")}")

                        task
                    }
                }
    }


    override fun refreshBookmarksTask(): Task<JSONObject> {
        // Same flow as refreshFavoritesTask but without the ids-only query. The parsed result
        // replaces bookmarksList through its setter.
        return mApiRequestService.request(Constants.APIPath.BookmarksList.path(), ApiRequestService.Method.GET, null)
                .continueWithTask {  task ->
                    return@continueWithTask if (task.isFaulted) {
                        val taskCompletionSource = TaskCompletionSource<JSONObject>()
                        taskCompletionSource.setError(task.error)
                        taskCompletionSource.task

                    } else {
                        var data = task.result
                        val parser = BookmarksParser()
                        bookmarksList = parser.parse(data)
                        Log.d("VideosModel", "refreshBookmarksTask() --> ${bookmarksList.joinToString(",")}")

                        task
                    }
                }
    }
}
