/*
 * Declares asynchronous video operations, rating a video and reporting watch progress, each
 * returning a Bolts Task completed by the server reply.
 */
package de.alvenor.videoapp.global.services.video

import bolts.Task
import de.alvenor.videoapp.global.model.vo.VideoVersionVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.networking.VideoWatchedResult
import org.json.JSONObject

interface IVideoService {

    fun rate(videoVO: FirestoreVideoVO, params: JSONObject): Task<JSONObject>

    /**
     * In VideoService, -1 for either programme id omits the programme fields, and userId is used
     * only for crash reporting.
     */
    fun watch(videoVO: FirestoreVideoVO, videoVersionVO: VideoVersionVO,
              currentPositionPercentage: Int, hasValidAbo: Boolean, workoutDurationInSecs: Int,
              breadcrumb: ArrayList<String>, sessionID: Int, programmeID: Int,
              programmeUnitId: Int, programmeUserUnitId: Int, userId: String): Task<VideoWatchedResult>

}
