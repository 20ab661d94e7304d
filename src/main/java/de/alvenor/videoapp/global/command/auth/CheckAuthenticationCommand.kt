/*
 * Decides how the app becomes usable at start-up and reports the outcome through one Task. With
 * offline mode set and no network, it hands over to StartOfflineModeCommand. With an authenticated
 * session, it refreshes user data, tracks success and launches every model set-up at once; once
 * those end, it starts download migration and set-up in the background. Otherwise a stored refresh
 * token is exchanged through AuthWithRefreshTokenCommand. Each branch completes the shared
 * TaskCompletionSource, whose task is returned at once, so callers must wait on that task rather
 * than on execute returning.
 */
package de.alvenor.videoapp.global.command.auth

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.commands.MigrateDownloadsVideoCommand
import de.alvenor.videoapp.downloads.commands.SetupDownloadsVideoCommand
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.command.setup.SetupCategoriesModelCommand
import de.alvenor.videoapp.global.command.setup.SetupProgramsModelsCommand
import de.alvenor.videoapp.global.command.setup.SetupPurchaseCommand
import de.alvenor.videoapp.global.command.setup.SetupRecentItemModelsCommand
import de.alvenor.videoapp.global.command.setup.UpdateVideoRatingsCommand
import de.alvenor.videoapp.global.command.user.RefreshUserDataCommand
import de.alvenor.videoapp.global.command.user.UpdateFirebaseTokenCommand
import de.alvenor.videoapp.global.command.video.RefreshBookmarksCommand
import de.alvenor.videoapp.global.command.video.RefreshFavoritesCommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.FilterVideosAndProgrammesModel
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.koin.java.KoinJavaComponent

/**
 * command executed on authentication in App
 *
 * @property mSessionModel ISessionModel representing the session, to know if the user is
 *     authenticated or not and to get the proper refresh token
 * @property mConnectivityModel IConnectivityModel representing the connectivity (network), to know
 *     which online or offline method to call
 * @property mAuthType Constants.AuthType type of authentication
 */
class CheckAuthenticationCommand(
    private val context: Context,
    private val mAuthType: Constants.AuthType?
) : ACommand<Any>() {
    /**
     * All dependencies are resolved from Koin when the command is constructed, so the container
     * must be set up before any instance is created.
     */
    private val mSessionModel: ISessionModel = KoinJavaComponent.get(ISessionModel::class.java)
    private val mConnectivityModel: IConnectivityModel = KoinJavaComponent.get(IConnectivityModel::class.java)
    private val trackingHelper: TrackingHelper = KoinJavaComponent.get(TrackingHelper::class.java)
    private val firestoreConfigurationsModel: FirestoreConfigurationsModel = KoinJavaComponent.get(FirestoreConfigurationsModel::class.java)
    private val filterModel: FilterVideosAndProgrammesModel = KoinJavaComponent.get(FilterVideosAndProgrammesModel::class.java)

    /**
     * Branches are checked in order: offline mode wins over a valid session only while there is no
     * connection, and the refresh token is tried only when the session is not authenticated.
     */
    override fun execute(): Task<Any> {
        Log.v("", "CheckAuthenticationCommand execute")
        val source = TaskCompletionSource<Any>()

        // If offline mode is set but the device is connected, control falls through to the online
        // branches.
        if (mSessionModel.useOfflineMode() && !mConnectivityModel.isConnected) {
            StartOfflineModeCommand(context).execute().continueWith { task1 ->
                if (task1.isFaulted) {
                    source.setError(task1.error)
                } else {
                    source.setResult(task1.result)
                }
            }
        } else if (mSessionModel.isAuthenticated()) {

            RefreshUserDataCommand(context).execute().continueWith { task ->
                if (task.isFaulted) {
                    // A failed user-data refresh ends the command here, before tracking or any
                    // set-up is started.
                    source.trySetError(task.error)
                    source.task
                } else {
                    trackingHelper.trackAuthenticationSucceeds(mAuthType)
                    // The recent-items set-up is started but neither awaited nor in the start-up
                    // list, so its failure never fails this command.
                    SetupRecentItemModelsCommand(context).execute()

                    // continueWithTask runs whether or not a start-up task faulted, so downloads start
                    // once all start-up tasks have finished. The download tasks are not awaited;
                    // passing `it` on carries the start-up outcome, so any start-up fault fails
                    // the command.
                    Task.whenAll(createStartUpTasks()).continueWithTask {
                        Task.whenAll(createDownloadTasks())
                        it
                    }.continueWith {
                        Log.d("Loading_Time", "---------CheckAuthenticationCommand is DONE.")
                        if (it.isFaulted) {
                            Log.e("CheckAuthenticationCmD", it.error?.toString() ?: "n/a")
                            source.trySetError(it.error)
                        } else {
                            // The command's result is the user-data refresh result, not anything
                            // produced by the start-up tasks.
                            source.trySetResult(task.result)
                        }
                    }

                }
            }
        } else if (!mSessionModel.refreshToken().isNullOrBlank()) {
            // The !! relies on the branch condition having just found the token neither null nor
            // blank, assuming refreshToken() returns the same value on both calls.
            AuthWithRefreshTokenCommand(context, mSessionModel.refreshToken()!!).execute().continueWith { task1 ->
                if (task1.isFaulted) {
                    source.setError(task1.error)
                } else {
                    source.setResult(task1.result)
                }
            }
        } else {
            // Reached when offline mode does not apply, the session is not authenticated and no
            // usable refresh token exists; callers get a failed task whose error message is "401".
            source.setError(Exception("401"))
        }
        return source.task
    }

    /**
     * Each execute() is called while the list is built, so the nine set-ups are launched together
     * rather than one after another; whenAll only waits for them, and list order does not set
     * execution order.
     */
    private fun createStartUpTasks(): List<Task<*>> = listOf(
            filterModel.initialize(context),
            firestoreConfigurationsModel.setup(context),
            SetupCategoriesModelCommand().execute(),
            UpdateFirebaseTokenCommand().execute(),
            SetupPurchaseCommand().execute(),
            UpdateVideoRatingsCommand().execute(),
            RefreshFavoritesCommand().execute(),
            RefreshBookmarksCommand().execute(),
            SetupProgramsModelsCommand(context).execute()
    )

    /**
     * Each callInBackground wraps the command's own Task in an outer Task, so waiting on these
     * outer tasks covers only launching the download commands, not their completion.
     */
    private fun createDownloadTasks(): List<Task<Task<*>>> = listOf<Task<Task<*>>>(
            Task.callInBackground { MigrateDownloadsVideoCommand(context).execute() },
            Task.callInBackground { SetupDownloadsVideoCommand().execute() }
    )
}
