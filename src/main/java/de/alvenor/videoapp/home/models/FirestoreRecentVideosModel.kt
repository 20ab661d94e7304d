/*
 * Keeps a live Firestore listener on the "video" collection, newest published first, limited to 20
 * documents published before the listener was attached. Each snapshot is parsed by the injected
 * video service into latestItems, capped at 12 items, after which an update event is dispatched.
 * The returned task completes once, with the first list or error. updateData copies a favourite
 * flag onto the matching cached item, so the list stays in step without a new snapshot.
 */
package de.alvenor.videoapp.home.models

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import de.alvenor.videoapp.global.services.firestore.IFirestoreVideoService

import java.util.Date

import org.koin.java.KoinJavaComponent

class FirestoreRecentVideosModel : BaseFirestoreRecentItemsModel() {
    private val firestoreVideoService: FirestoreVideoService by KoinJavaComponent.inject(IFirestoreVideoService::class.java)

    override val pageKey: String
        get() = sessionModel.userId + "_" + TAG

    override fun addSnapshotListener(context: Context): Task<*> {
        val source = TaskCompletionSource<Any>()

        // Date() is evaluated once, when the query is built, so videos published after that moment
        // never pass the filter until the listener is added again.
        firestore.root.collection("video")
            .orderBy("published_at", Query.Direction.DESCENDING)
            .whereLessThan("published_at", Date())
            .limit(20)
            .addSnapshotListener { querySnapshot, exception ->
                if (exception != null) {
                    Log.d(TAG, "Error fetching documents: $exception")
                    source.trySetError(exception)
                    return@addSnapshotListener
                }
                if (querySnapshot != null) {
                    parseAndSet(context, querySnapshot)
                    FirestoreRecentItemsModelEvent.dispatchUpdate()
                    // Only the first snapshot completes the task; later results are dropped by
                    // trySetResult.
                    source.trySetResult(latestItems)
                }
            }
        return source.task
    }

    /**
     * Builds a fresh list on each call rather than appending, so items removed from the query
     * disappear.
     */
    private fun parseAndSet(context: Context, querySnapshot: QuerySnapshot) {
        latestItems = ArrayList()
        for (doc in querySnapshot) {
            val videoVO = firestoreVideoService.getParsedVideoData(context, doc)
            latestItems?.add(videoVO)
            // The query fetches up to 20 but at most 12 are kept: with 20 documents, parsing stops
            // after the twelfth.
            if (latestItems?.size == MAX_PRESENTED_VIDEO_COUNT) break
        }
    }

    /**
     * Requires that a snapshot has already set latestItems and that both ids are set. Only the
     * first item with a matching id is updated.
     */
    fun updateData(videoData: FirestoreVideoVO) {
        latestItems!!.forEach { item ->
            if (item is FirestoreVideoVO && item.id!! == videoData.id!!) {
                item.isFavorite = videoData.isFavorite
                return
            }
        }
    }

    companion object {
        private const val TAG = "NewVideosModel"
        private const val MAX_PRESENTED_VIDEO_COUNT = 12
    }
}
