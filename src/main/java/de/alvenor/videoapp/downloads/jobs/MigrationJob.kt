package de.alvenor.videoapp.downloads.jobs

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Handler
import com.novoda.downloadmanager.Batch
import com.novoda.downloadmanager.CompletedDownloadBatch
import com.novoda.downloadmanager.CompletedDownloadFile
import com.novoda.downloadmanager.DownloadBatchIdCreator
import com.novoda.downloadmanager.StorageRoot
import de.alvenor.videoapp.downloads.interfaces.IDownloadsService
import java.io.File

/**
 * Moves the downloads of the first download manager version into the current one: finished files
 * are handed over as completed batches where they lie, unfinished ones are downloaded again into
 * storageRoot. Progress messages reach onUpdate through callbackHandler.
 *
 * The old database holds one row per video in "batches" (_id is the video id, batch_title) and one
 * row per file in "Downloads" (batch_id, uri, _data is the local file, status 200 when finished).
 */
class MigrationJob(
    private val accessToken: String?,
    private val oldDatabase: File,
    private val storageRoot: StorageRoot,
    private val downloadsService: IDownloadsService,
    private val callbackHandler: Handler,
    private val onUpdate: (String) -> Unit
) : Runnable {

    interface MigrationJobCallback {
        fun onUpdate(message: String)
    }

    companion object {
        private const val STATUS_SUCCESSFUL = 200
        private const val QUERY = "SELECT b._id, b.batch_title, d.uri, d._data, d.status " +
                "FROM batches b JOIN Downloads d ON d.batch_id = b._id"
    }

    override fun run() {
        if (!oldDatabase.exists()) {
            report("No downloads of the old version to migrate.")
            return
        }
        try {
            SQLiteDatabase.openDatabase(oldDatabase.path, null, SQLiteDatabase.OPEN_READONLY).use { migrate(it) }
        } catch (e: SQLiteException) {
            report("Migration failed: ${e.message}")
        }
    }

    private fun migrate(database: SQLiteDatabase) {
        var completed = 0
        var partial = 0
        database.rawQuery(QUERY, null).use { cursor ->
            while (cursor.moveToNext()) {
                val batchId = DownloadBatchIdCreator.createSanitizedFrom(cursor.getString(0))
                val title = cursor.getString(1) ?: ""
                val networkAddress = cursor.getString(2)
                val fileLocation = cursor.getString(3)
                if (cursor.getInt(4) == STATUS_SUCCESSFUL) {
                    downloadsService.addCompletedDownloadBatchFromMigration(
                        CompletedDownloadBatch(title, batchId, listOf(CompletedDownloadFile(fileLocation)))
                    )
                    completed++
                } else {
                    // Download links carry the access token, as new downloads do.
                    val batch = Batch.with(storageRoot, batchId, title)
                        .downloadFrom(String.format("%s?access_token=%s", networkAddress.substringBefore('?'), accessToken))
                        .saveTo("", File(fileLocation).name)
                        .apply()
                        .build()
                    downloadsService.addPartialDownloadBatchFromMigration(VersionOnePartialDownloadBatch(batch, listOf(fileLocation)))
                    partial++
                }
            }
        }
        report("Migrated $completed finished and $partial unfinished downloads.")
    }

    private fun report(message: String) {
        callbackHandler.post { onUpdate(message) }
    }
}
