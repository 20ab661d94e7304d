/*
 * Fetches the user's video ratings from the API with a GET request, parses them and stores them in
 * the videos model. In offline mode nothing is fetched and an empty JSON object is returned. On a
 * failed request the same error is passed on, and the stored ratings stay as they were.
 */
package de.alvenor.videoapp.global.command.setup

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.IVideosModel
import de.alvenor.videoapp.global.model.parser.VideoRatingsParser
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService

import org.json.JSONObject
import org.koin.java.KoinJavaComponent.get

class UpdateVideoRatingsCommand : ACommand<JSONObject>() {

    private val sessionModel: ISessionModel = get(ISessionModel::class.java)
    private val apiRequestService: IApiRequestService = get(IApiRequestService::class.java)
    private val mVideosModel: IVideosModel = get(IVideosModel::class.java)

    override fun execute(): Task<JSONObject> {

        // The offline check comes first, so no request is sent and the stored ratings stay as they
        // were.
        if (sessionModel.useOfflineMode()) {
            return Task.forResult(JSONObject())
        }

        return apiRequestService.request(Constants.APIPath.UserVideoRatings.path(), ApiRequestService.Method.GET, null)
            .continueWithTask { task ->

                if (task.isFaulted) {

                    // The error task is rebuilt so the chain's type matches the declared JSON
                    // result while keeping the original error.
                    val setupPurchaseErrorTaskSource = TaskCompletionSource<JSONObject>()

                    setupPurchaseErrorTaskSource.setError(task.error)

                    setupPurchaseErrorTaskSource.task
                } else {

                    val data = task.result

                    // Parsing runs only on a successful request; the parsed ratings replace the
                    // user ratings held in the videos model.
                    val ratings = VideoRatingsParser().parse(data)

                    mVideosModel.setUserRatings(ratings)

                    // The request task itself is returned, so the caller gets the raw response
                    // JSON, not the parsed ratings.
                    task
                }
            }


    }

}
