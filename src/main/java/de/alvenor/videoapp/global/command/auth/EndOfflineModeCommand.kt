/*
 * Prepares the app to go back online by restoring the session and re-running seven set-up steps at
 * once, then completes a single Task after all of them have ended. The session step uses the
 * stored refresh token when one exists and otherwise falls back to the full
 * CheckAuthenticationCommand flow.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context
import android.util.Log

import bolts.Continuation
import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.commands.SetupDownloadsVideoCommand
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.command.setup.SetupCategoriesModelCommand
import de.alvenor.videoapp.global.command.setup.SetupProgramsModelsCommand
import de.alvenor.videoapp.global.command.setup.SetupRecentItemModelsCommand
import de.alvenor.videoapp.global.command.setup.SetupServerDeliveredVideosCommand
import de.alvenor.videoapp.global.command.setup.UpdateVideoRatingsCommand

import org.koin.java.KoinJavaComponent

/**
 * command executed on end offline mode, in preparation of going online after being offline
 */
class EndOfflineModeCommand(val context: Context) : ACommand<Any>() {

    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)

    override fun execute(): Task<Any> {

        val source = TaskCompletionSource<Any>()

        // Slot 0 holds the session task; a non-null token, even a blank one, goes to
        // UpdateSessionWithRefreshTokenCommand, while only a null token triggers
        // CheckAuthenticationCommand.
        val tasks = arrayOfNulls<Task<*>>(7).apply {
            val sessionTask =
                mSessionModel.refreshToken()?.let { UpdateSessionWithRefreshTokenCommand(context, it).execute() }
                    ?: CheckAuthenticationCommand(context, null).execute()
            set(0, sessionTask)
            set(1, SetupCategoriesModelCommand().execute())
            set(2, SetupDownloadsVideoCommand().execute())
            set(3, UpdateVideoRatingsCommand().execute())
            set(4, SetupServerDeliveredVideosCommand().execute())
            set(5, SetupRecentItemModelsCommand(context).execute())
            set(6, SetupProgramsModelsCommand(context).execute())
        }

        // whenAll waits for all seven tasks and faults if any one of them faulted, so a single
        // failing set-up fails the whole command even though the others still run to completion.
        Task.whenAll(tasks.toList()).continueWith(object : Continuation<Void, Any> {
            override fun then(task: Task<Void>): Any? {
                return if (task.isFaulted) {
                    source.trySetError(task.error)
                    Log.d("LottieAnimationModel", "error!")
                } else {
                    Log.d("LottieAnimationModel", "init done successfully")
                    source.trySetResult(task.result)
                }
            }
        })
        return source.task
    }
}
