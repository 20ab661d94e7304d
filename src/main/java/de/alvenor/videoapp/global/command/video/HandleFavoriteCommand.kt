/*
 * Toggles a video's favourite status, but only when the device is online. When offline it posts
 * NoInternetEvent and returns a completed null task.
 */
package de.alvenor.videoapp.global.command.video

import bolts.Task

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.command.user.ToggleFavoriteStatusCommand
import de.alvenor.videoapp.global.events.NoInternetEvent
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent

class HandleFavoriteCommand(private val videoVO: FirestoreVideoVO): ACommand<Void>() {

    private val connectivityModel: IConnectivityModel = KoinJavaComponent.get(IConnectivityModel::class.java)

    override fun execute(): Task<Void> {
        if (!this.connectivityModel.isConnected) {
            EventBus.getDefault().post(NoInternetEvent())
            return Task.forResult(null)
        }

        // continueWithTask runs however the toggle ends and always yields null, so callers only
        // learn that it finished, not whether it succeeded.
        return ToggleFavoriteStatusCommand(videoVO).execute().continueWithTask {
            return@continueWithTask Task.forResult(null)
        }
    }
}
