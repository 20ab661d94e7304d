/*
 * Enters offline mode. It starts the program, category and recent-item setup commands and the two
 * download commands, waits for the setup tasks and then the download tasks, and tells the session
 * model that offline mode has started only if the final wait is not faulted.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.commands.MigrateDownloadsVideoCommand
import de.alvenor.videoapp.downloads.commands.SetupDownloadsVideoCommand
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.command.setup.SetupCategoriesModelCommand
import de.alvenor.videoapp.global.command.setup.SetupProgramsModelsCommand
import de.alvenor.videoapp.global.command.setup.SetupRecentItemModelsCommand

import org.koin.java.KoinJavaComponent

class StartOfflineModeCommand(private val context: Context) : ACommand<Any>() {

    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)

    override fun execute(): Task<Any> {

        // Each execute call runs while this list is built, so all three setup commands are already
        // running before anything waits on them.
        val startUpTasks = listOf(
                SetupProgramsModelsCommand(context).execute(),
                SetupCategoriesModelCommand().execute(),
                SetupRecentItemModelsCommand(context).execute()

        )

        // download tasks start right away, in parallel to the startup tasks
        val executeCommandTaskList = listOf(
                Task.callInBackground { MigrateDownloadsVideoCommand(context).execute() },
                Task.callInBackground { SetupDownloadsVideoCommand().execute() })

        // continueWithTask ignores how the setup tasks ended, so only the download tasks' outcome
        // reaches the fault check below.
        return Task.whenAll(startUpTasks).continueWithTask {

            Task.whenAll(executeCommandTaskList)


        }.continueWithTask { task ->
            when {
                task.isFaulted -> {
                    val taskCompletionSource = TaskCompletionSource<Any>()
                    taskCompletionSource.setError(task.error)
                    taskCompletionSource.task
                }
                else -> {
                    // This runs only when that check passes. On a fault, the error is passed on
                    // and the session model is not told.
                    mSessionModel.onOfflineModeStarted()
                    task.cast<Any>()
                }
            }
        }
    }
}
