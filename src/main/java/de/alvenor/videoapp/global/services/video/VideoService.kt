/*
 * Sends video ratings and watch reports to the backend through the injected API request service.
 * rate posts a rating, copies the returned stars and count into the video object and broadcasts a
 * change event. watch builds a nested JSON body from tracking parameters and playback details,
 * logs Leanplum events, then posts the body and passes the outcome through a TaskCompletionSource.
 */
package de.alvenor.videoapp.global.services.video

import android.content.Context
import bolts.Task
import bolts.TaskCompletionSource
import de.alvenor.videoapp.global.services.ApiRequestService
import de.telbenor.helpers.AppHelper
import de.alvenor.videoapp.global.events.VideoDataChangedEvent
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.global.services.networking.VideoWatchedResult
import de.alvenor.videoapp.global.tracking.TrackingHelper
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class VideoService : IVideoService {

    companion object {
        private val TAG = VideoService::class.java.name
    }

    /**
     * Koin lookups are deferred until the first .value access.
     */
    private val mApiRequestService: Lazy<IApiRequestService> = KoinJavaComponent.inject(IApiRequestService::class.java)
    private val mContext: Lazy<Context> = KoinJavaComponent.inject(Context::class.java)

    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    override fun rate(videoVO: FirestoreVideoVO, params: JSONObject): Task<JSONObject> {
        val apiRequestPath: String = Constants.APIPath.RateVideo.path(videoVO.videoId)
        // method 1 = POST
        return mApiRequestService.value.request(apiRequestPath, ApiRequestService.Method.POST, params).continueWithTask<JSONObject> { task ->
            if (!task.isFaulted) {
                val dataObject = task.result
                // Both stars and count must be present, or getLong/getInt throws JSONException
                // inside the continuation.
                val rating: Long = dataObject.getLong("stars")
                videoVO.rating = rating.toFloat()
                val ratingCount: Int = dataObject.getInt("count")
                videoVO.ratingCount = ratingCount
                // user is optional, and when it is absent the previous userStars value is kept.
                if (dataObject.has("user")) {
                    videoVO.userStars = dataObject.getInt("user")
                }
                // Posted only on success, after the fields are updated, so subscribers read the
                // new rating.
                EventBus.getDefault().post(VideoDataChangedEvent(videoVO))
            }
            // Returns the original task, so callers see the same result or error.
            task
        }
    }

    override fun watch(videoVO: FirestoreVideoVO, videoVersionVO: VideoVersionVO, currentPositionPercentage: Int,
                       hasValidAbo: Boolean, workoutDurationInSecs: Int, breadcrumb: ArrayList<String>, sessionID: Int,
                       programmeID: Int, programmeUnitId: Int, programmeUserUnitId: Int, userId: String): Task<VideoWatchedResult> {
        try {
            val watchJSON = JSONObject()
            watchJSON.put("percentage", currentPositionPercentage)
            watchJSON.put("stream", if (hasValidAbo) "premium" else "public")
            // -1 marks a missing id, and both ids must be set: unit 12 with user unit -1 sends
            // neither key.
            if (programmeUnitId != -1 && programmeUserUnitId != -1) {
                watchJSON.put("pu_id", programmeUserUnitId)
                watchJSON.put("unit_id", programmeUnitId)
            }

            val appProperties = JSONObject()
            appProperties.put("is_downloaded_file", if (videoVO.hasDownloadedVersion()) "true" else "false")
            appProperties.put("workout_duration_in_secs", workoutDurationInSecs)
            appProperties.put("session_id", sessionID)
            appProperties.put("App Version", AppHelper.getVersionName(mContext.value))
            appProperties.put("App Build Number", AppHelper.getVersionCode(mContext.value))
            // An empty breadcrumb leaves the key out rather than sending [].
            if (breadcrumb.isNotEmpty()) {
                appProperties.put("breadcrumb", JSONArray(breadcrumb))
            }
            watchJSON.put("app_properties", appProperties)

            // Add basic json params
            val params = trackingHelper.getTrackingParameters()

            // Add video_version json params
            params.put("video_versions", JSONObject().put(videoVersionVO.videoVersionId.toString(), watchJSON))

            // Track video watched event to LeanPlum
            val trackingParams = mapOf(
                    Pair("videoId", videoVersionVO.videoVersionId.toString()),
                    Pair("percentage", currentPositionPercentage.toString()),
                    Pair("is_downloaded_file", if (!videoVO.hasDownloadedVersion()) "false" else "true"))
            // Events fire before the request, whatever its outcome: at 80% both FE Pling and FE
            // Video watched are logged, and at 50% only the latter.
            if (currentPositionPercentage >= 75) {
                trackingHelper.trackLeanplumEvent("FE Pling", trackingParams)
            }
            trackingHelper.trackLeanplumEvent("FE Video watched", trackingParams)

            // Send API request (method 1 = POST)
            val apiPath = Constants.APIPath.WatchVideo.path()
            // This source drives the returned task, so callers receive a VideoWatchedResult
            // instead of the raw JSON.
            val taskCompletionSource = TaskCompletionSource<VideoWatchedResult>()
            mApiRequestService.value.request(apiPath, ApiRequestService.Method.POST, params).continueWithTask<JSONObject> { videoWatchTask ->
                if (videoWatchTask.isFaulted) {
                    // A fault without an error object is surfaced as cancellation.
                    if (videoWatchTask.error != null) {
                        taskCompletionSource.trySetError(videoWatchTask.error)
                    } else {
                        taskCompletionSource.trySetCancelled()
                    }
                } else {
                    val watchedVideoResponse: JSONObject = videoWatchTask.result!!
                    val watchedVideoResult = VideoWatchedResult(watchedVideoResponse)
                    // An empty parsed result is reported as cancelled, not as a result.
                    if (watchedVideoResult.isEmpty()) {
                        taskCompletionSource.trySetCancelled()
                    } else {
                        taskCompletionSource.setResult(watchedVideoResult)
                    }
                }
                videoWatchTask
            }
            return taskCompletionSource.task
        } catch (e: JSONException) {
            // A JSONException while building the body is reported with the user id and turned into
            // a faulted task instead of being thrown.
            CrashlyticsLogger.reportToCrashlyticsNow(TAG, e.toString(), userId)
            return Task.forError(Exception("VideoService : watch : error"))
        }
    }
}
