package de.alvenor.videoapp.global.model

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

import org.json.JSONObject

interface IVideosModel {

    /**
     * Resets video data.
     */
    fun reset()

    /**
     * Sets user ratings.
     *
     * @param ratings Map with ratings.
     */
    fun setUserRatings(ratings: Map<String, Int>)

    /**
     * Returns the ids of the user's favorite videos.
     */
    val favoritesList: List<Int>

    /**
     * Returns the ids of the user's bookmarked videos.
     */
    val bookmarksList: List<Int>

    /**
     * Nullable: callers must handle receiving no task.
     */
    fun refreshFavoritesTask() : Task<JSONObject>

    fun refreshBookmarksTask(): Task<JSONObject>

    fun onRemovedFromFavorites(videoVo: FirestoreVideoVO)

    fun onAddedToFavorites(videoVo: FirestoreVideoVO)

    /**
     * May return null. FilterVideosAndProgrammesModel then keeps an empty result list.
     */
    fun getParsedVideoData(videos: Map<String, FirestoreVideoVO>): List<FirestoreVideoVO>?

    /**
     * Returns a list of videos with given [videoIds] asynchronously.
     *
     * @param videoIds Ids of videos to fetch
     */
    fun getVideosWithIds(context: Context, videoIds: List<Int>): Task<List<FirestoreVideoVO>>

    /**
     * Video ids are Int here, but getVideoWithID takes a String id.
     */
    fun isFavourite(videoId: Int): Boolean

    fun isBookmarked(videoId: Int): Boolean

    fun getVideoWithID(context: Context, videoID: String): Task<FirestoreVideoVO>

    fun getVideoVoPerSubTitle(context: Context, keyWord: String, limit: Int): Task<List<FirestoreVideoVO>>

    /**
     * The defaults request the first page of 30 videos.
     */
    fun getVideosForCategoryId(context: Context, categoryId: Int, offset: Int = 0, limit: Int = 30): Task<List<FirestoreVideoVO>>

}
