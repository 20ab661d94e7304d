/*
 * Keeps a live Firestore listener on the five most recently created documents in the "teacher"
 * collection. Every snapshot rebuilds the base model's latestItems as one RecentTeacherVO per
 * document with data, then dispatches an update event. The returned task completes with the first
 * list or error; later snapshots still refresh latestItems and fire events. pageKey ties stored
 * state to the signed-in user.
 */
package de.alvenor.videoapp.home.models

import android.content.Context
import android.util.Log

import bolts.Task
import bolts.TaskCompletionSource

import com.google.firebase.firestore.Query

import de.alvenor.videoapp.home.vos.RecentTeacherVO

class FirestoreRecentTeachersModel : BaseFirestoreRecentItemsModel() {
    override val pageKey: String
        get() = sessionModel.userId + "_" + TAG

    override fun addSnapshotListener(context: Context): Task<*> {
        val source = TaskCompletionSource<Any>()

        firestore.root.collection("teacher")
            .orderBy("created_at", Query.Direction.DESCENDING)
            .limit(5)
            .addSnapshotListener { querySnapshot, exception ->
                if (exception != null) {
                    Log.d(TAG, "Error fetching documents: $exception")
                    // The listener can fire many times, and a task completes once, so trySet is
                    // used; later errors or results are ignored rather than thrown.
                    source.trySetError(exception)
                    return@addSnapshotListener
                }
                if (querySnapshot == null) return@addSnapshotListener

                // A new list replaces the old one, so an empty snapshot leaves latestItems empty.
                latestItems = ArrayList()

                for (doc in querySnapshot.documents) {
                    val teacherData = doc.data

                    teacherData?.let {
                        val recentTeacherVO = RecentTeacherVO(it)
                        latestItems?.add(recentTeacherVO)
                    }
                }

                FirestoreRecentItemsModelEvent.dispatchUpdate()
                source.trySetResult(latestItems)
            }
        return source.task
    }

    companion object {
        private const val TAG = "NewTeachersModel"
    }
}
