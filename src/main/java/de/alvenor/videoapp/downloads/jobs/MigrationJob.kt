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
 * Moves the downloads of the first download manager version into the current one: a video whose
 * files are all finished is handed over as a completed batch where they lie, any other is
 * downloaded again into storageRoot. Progress messages reach onUpdate through callbackHandler.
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
        // The join gives one row per file; a video's files move as one batch under its id.
        val files = mutableListOf<OldFile>()
        database.rawQuery(QUERY, null).use { cursor ->
            while (cursor.moveToNext()) {
                files.add(OldFile(cursor.getString(0), cursor.getString(1) ?: "", cursor.getString(2), cursor.getString(3), cursor.getInt(4)))
            }
        }
        files.groupBy { it.batchId }.forEach { (rawId, batchFiles) ->
            val batchId = DownloadBatchIdCreator.createSanitizedFrom(rawId)
            val title = batchFiles[0].title
            if (batchFiles.all { it.status == STATUS_SUCCESSFUL }) {
                downloadsService.addCompletedDownloadBatchFromMigration(
                    CompletedDownloadBatch(title, batchId, batchFiles.map { CompletedDownloadFile(it.fileLocation) })
                )
                completed++
            } else {
                val builder = Batch.with(storageRoot, batchId, title)
                batchFiles.forEach {
                    // Download links carry the access token, as new downloads do.
                    builder.downloadFrom(String.format("%s?access_token=%s", it.networkAddress.substringBefore('?'), accessToken))
                        .saveTo("", File(it.fileLocation).name)
                        .apply()
                }
                downloadsService.addPartialDownloadBatchFromMigration(VersionOnePartialDownloadBatch(builder.build(), batchFiles.map { it.fileLocation }))
                partial++
            }
        }
        report("Migrated $completed finished and $partial unfinished downloads.")
    }

    private class OldFile(val batchId: String, val title: String, val networkAddress: String, val fileLocation: String, val status: Int)

    private fun report(message: String) {
        callbackHandler.post { onUpdate(message) }
    }
}
