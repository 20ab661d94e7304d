/*
 * Supplies recent news. Its listener queries up to five published Android news documents, newest
 * first, rebuilds latestItems, posts an update event and completes the returned task. The page key
 * prefixes the tag with the user id, so seen ids are stored per user.
 */
package de.alvenor.videoapp.home.models

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import com.google.firebase.firestore.Query

import de.alvenor.videoapp.home.vos.FirestoreRecentItemsModelData
import de.alvenor.videoapp.home.vos.RecentNewsVO

import java.util.ArrayList

class FirestoreRecentNewsModel: BaseFirestoreRecentItemsModel() {
    companion object {
        private const val TAG = "NewNewsModel"
    }

    override val pageKey: String
        get() = "${sessionModel.userId}_$TAG"

    /**
     * Only the first snapshot or error completes the task, because trySet ignores later calls.
     * Later snapshots still replace latestItems and post updates.
     */
    override fun addSnapshotListener(context: Context): Task<*> {
        val task = TaskCompletionSource<List<FirestoreRecentItemsModelData>>()

        val ref = firestore.root
            .collection("news_item")
            .orderBy("published_at", Query.Direction.DESCENDING)
            .whereEqualTo("android", true)
            .whereEqualTo("is_published", true)
            .limit(5)

        ref.addSnapshotListener { snapshot, e ->
            if (e != null) {
                Log.d(TAG, "Error fetching documents: $e")
                task.trySetError(e)
            } else {
                snapshot?.let { snapshot ->
                    latestItems = ArrayList()

                    // Documents without data are skipped, so the list may hold fewer than five
                    // items.
                    snapshot.documents.forEach { document ->
                        val data = document.data

                        data?.let {
                            val item = RecentNewsVO(data)
                            latestItems?.add(item)
                        }
                    }

                    FirestoreRecentItemsModelEvent.dispatchUpdate()
                    task.trySetResult(latestItems)
                }
            }
        }

        return task.task
    }
}
