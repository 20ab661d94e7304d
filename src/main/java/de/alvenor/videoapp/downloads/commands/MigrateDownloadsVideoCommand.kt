/*
 * Runs a one-time migration of existing downloads in the background. It only runs when the session
 * is authenticated and the skip flag is not yet stored. It registers the download service
 * callbacks, builds a MigrationJob with the access token, the old database file, the downloads
 * directory root and a main-thread handler, and then submits it to a single-thread executor.
 * Progress text from the job arrives through onUpdate and goes to the debug log.
 */
package de.alvenor.videoapp.downloads.commands

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import bolts.Task
import com.novoda.downloadmanager.StorageRootFactory
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import de.alvenor.videoapp.downloads.jobs.MigrationJob
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import java.util.concurrent.Executors
import org.koin.java.KoinJavaComponent.get

class MigrateDownloadsVideoCommand(private val mContext: Context) : ACommand<String>(), MigrationJob.MigrationJobCallback {

    private val mPersistentDataModel = get<PersistentDataUtil>(PersistentDataUtil::class.java)
    private val mDownloadsService = get<IDownloadsService>(IDownloadsService::class.java)
    private val mSessionModel = get<ISessionModel>(ISessionModel::class.java)
    private var migrationJob: MigrationJob? = null

    /**
     * The returned Task resolves at once in both branches and does not wait for the job to finish.
     */
    override fun execute(): Task<String> {

        // Migration was not done before and is authenticated
        if (!mPersistentDataModel.loadBoolForKeyAndDefaultValue("ye_settings_skip_migration", false) && mSessionModel.isAuthenticated) {
            mDownloadsService.registerCallbacks()

            val accessToken = mSessionModel.accessToken()
            val callbackHandler = Handler(Looper.getMainLooper())
            migrationJob = MigrationJob(
                    accessToken,
                    mContext.applicationContext.getDatabasePath("alvenor_downloads_db"),
                    StorageRootFactory.createPrimaryStorageDownloadsDirectoryRoot(mContext),
                    mDownloadsService,
                    callbackHandler,
                    { text -> onUpdate(text) }
            )
            // shutdown after submit lets the queued job run to the end and then stops the thread.
            // The executor accepts no further tasks.
            val executor = Executors.newSingleThreadExecutor()
            executor.submit(migrationJob)
            executor.shutdown()

            // The flag is stored right after submission, before the job has run. A failed job
            // therefore still causes every later call to skip the migration.
            mPersistentDataModel.storeBoolWithKey(true, "ye_settings_skip_migration");

            return Task.forResult("MigrateDownloadsVideoCommand -> Migration completed.")
        } else {
            return Task.forResult("MigrateDownloadsVideoCommand -> Already migrated Videos. Skip migration.")
        }
    }

    /**
     * The class name serves as the log tag, and each message is logged as the job reports it.
     */
    override fun onUpdate(message: String) {
        Log.d(MigrateDownloadsVideoCommand::class.java.name, message)
    }
}
