/*
 * Fetches the user's proposed, latest and good-rated video lists with a GET request, parses the
 * JSON and keeps the parsed response for the getters. initializeApiRequestService has to run
 * before load, because the service is a lateinit property. A successful load stores the response,
 * completes the returned task and posts one CategoryDataChangedEvent per list. reset drops the
 * response, so the getters return null again.
 */
package de.alvenor.videoapp.global.model

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.events.CategoryDataChangedEvent
import de.alvenor.videoapp.global.model.api.response.UserVideosResponse
import de.alvenor.videoapp.global.model.parser.ServerDeliveredVideosParser
import de.alvenor.videoapp.global.model.vo.UserVideoVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class ServerDeliveredVideosModel : IServerDeliveredVideosModel {
    private var userVideos: UserVideosResponse? = null
    /**
     * Reading this before initializeApiRequestService assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mApiRequestService: IApiRequestService

    override fun reset() {
        userVideos = null
    }

    override fun initializeApiRequestService(apiRequestService: IApiRequestService) {
        this.mApiRequestService = apiRequestService
    }

    /**
     * Returns the latest videos. This will be null until [load] has completed.
     *
     * @return [UserVideoVO]
     */
    override fun getLatestVideosList(): UserVideoVO? {
        return userVideos?.latestVideos
    }

    override fun getGoodRatedVideosList(): UserVideoVO? {
        return userVideos?.ratedGoodVideos
    }

    override fun getProposedVideosList(): UserVideoVO? {
        return userVideos?.proposedVideos
    }

    /**
     * Loads the proposed, latest and good rated videos of the user from [apiPath].
     *
     * This will post an event of type [CategoryDataChangedEvent] for each of these lists
     * when the data has been loaded.
     *
     * @see CategoryDataChangedEvent
     */
    override fun load(apiPath: String): Task<UserVideosResponse> {
        val source = TaskCompletionSource<UserVideosResponse>()
        // The task built by continueWithTask is not kept; callers see the outcome only through
        // source.task.
        mApiRequestService.request(apiPath, ApiRequestService.Method.GET, null).continueWithTask { task ->
            if (task.isFaulted) {
                source.setError(task.error)
                task
            } else {
                val jsonPayload: JSONObject = task.result
                val parser = ServerDeliveredVideosParser()
                // A parse exception fails the returned task and leaves the earlier userVideos and
                // the events untouched.
                val parsed = try {
                    parser.getParsedVideoIds(jsonPayload)
                } catch (e: Exception) {
                    source.setError(e)
                    return@continueWithTask task
                }
                userVideos = parsed
                // The task is completed before any event is posted.
                source.setResult(userVideos)
                // The three events go out in a fixed order: Recommended, LatestVideos, RatedGood.
                // Each can carry a null list if the response lacks it.
                EventBus.getDefault().post(CategoryDataChangedEvent(FirestoreCategoryVO.Type.Recommended, userVideos?.proposedVideos))
                EventBus.getDefault().post(CategoryDataChangedEvent(FirestoreCategoryVO.Type.LatestVideos, userVideos?.latestVideos))
                EventBus.getDefault().post(CategoryDataChangedEvent(FirestoreCategoryVO.Type.RatedGood, userVideos?.ratedGoodVideos))
                task
            }
        }
        return source.task
    }
}
