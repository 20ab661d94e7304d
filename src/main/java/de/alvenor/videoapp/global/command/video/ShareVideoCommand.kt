/*
 * Shares a video's deep link through the system share helper after recording a "Share" tracking
 * event. The link is the baseUrl string resource followed by the video's deeplink, inserted into
 * the share message format. A JSONException from tracking is only printed, so sharing still goes
 * ahead. The command returns a completed null task.
 */
package de.alvenor.videoapp.global.command.video

import android.content.Context

import bolts.Task

import de.telbenor.helpers.ShareHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.json.JSONException
import org.koin.java.KoinJavaComponent

class ShareVideoCommand(private val videoVO: FirestoreVideoVO, private val context: Context) : ACommand<Void>() {
    private val trackingHelper: TrackingHelper = KoinJavaComponent.get(TrackingHelper::class.java)

    override fun execute(): Task<Void> {
        val deepLink = context.getString(R.string.baseUrl) + videoVO.deeplink
        val title = context.getString(R.string.share_title_video)
        val message = String.format(context.getString(R.string.share_video_message), deepLink)

        try {
            // A null videoId throws at the !! operator, and the JSONException handler does not
            // catch that.
            val data = hashMapOf<String, Any>(
                    "video-id" to videoVO.videoId!!,
                    "subject" to "",
                    "shareText" to message,
                    "completed" to "unknown",
                    "type" to "unknown")

            trackingHelper.trackMixpanelEvent("Share", data)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        ShareHelper.share(context, title, message)
        return Task.forResult(null)
    }
}
