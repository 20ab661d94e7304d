/*
 * Loads the user's server-delivered videos through the videos model, unless the session is in
 * offline mode.
 */
package de.alvenor.videoapp.global.command.setup

import bolts.Task

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.IServerDeliveredVideosModel
import de.alvenor.videoapp.global.model.api.response.UserVideosResponse

import org.koin.java.KoinJavaComponent.get

class SetupServerDeliveredVideosCommand : ACommand<UserVideosResponse>() {

    private val mSessionModel: ISessionModel = get(ISessionModel::class.java)
    private val mServerDeliveredVideosModel: IServerDeliveredVideosModel = get(IServerDeliveredVideosModel::class.java)

    override fun execute(): Task<UserVideosResponse> {

        if (mSessionModel.useOfflineMode()) {
            // Offline mode resolves at once with a null result and sends no request, so callers
            // must handle a null response.
            return Task.forResult(null)
        } else {
            // The model's task is returned as is, so its result or fault goes straight to the
            // caller.
            return mServerDeliveredVideosModel.load(Constants.APIPath.UserVideos.path())
        }

    }
}
