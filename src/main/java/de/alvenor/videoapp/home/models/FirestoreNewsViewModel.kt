/*
 * Keeps the five newest news items flagged for Android and marked published live from the
 * "news_item" collection. Each snapshot rebuilds latestElements, and an update event is posted
 * afterwards.
 */
package de.alvenor.videoapp.home.models

import android.util.Log
import bolts.Task
import com.google.firebase.firestore.Query
import de.alvenor.videoapp.home.vos.NewsVO
import java.util.ArrayList

/**
 * Model for the latest published news items (only android news)
 */
object FirestoreNewsViewModel : AFirestoreNewsModel() {

    private const val TAG = "NewsViewModel"
    override fun lastVisitedKey() =  "${sessionModel.userId}_ye_newNews_last_visited_timestamp_in_ms"

    override fun setup(): Task<Any> {
        // Stored visited ids are loaded before the listener is attached, so recorded visits extend
        // that list.
        initializeSeen()
        addSnapshotListener()
        return Task.forResult(null)
    }

    private fun addSnapshotListener() {
        val newsItemRef = firestore.root.collection("news_item")
        // Both equality filters combine with the descending published_at order, so the first
        // element is the newest matching item, which hasUnseen compares against.
        val query = newsItemRef
                .orderBy("published_at", Query.Direction.DESCENDING)
                .whereEqualTo("android", true)
                .whereEqualTo("is_published", true)
                .limit(5)

        listener = query
                .addSnapshotListener { documentSnapshots, exception ->
                    if (exception != null) {
                        Log.d(TAG, "Error fechting documents: $exception")
                        return@addSnapshotListener
                    }

                    // A null snapshot without an error is ignored and the previous list stays.
                    // Otherwise the list is replaced, skipping documents whose data is null.
                    if (documentSnapshots != null) {
                        this.lastVisitedIndex = null
                        this.latestElements = ArrayList()
                        documentSnapshots.documents.forEach { document ->
                            val data = document.data ?: return@forEach
                            val teacherData = NewsVO(data)
                            this.latestElements?.add(teacherData) ?: return@forEach
                        }
                        // send an update notification
                        AFirestoreNewsModel.FirestoreNewsModelEvent.dispatchUpdate()
                    }
                }
    }
}
