/*
 * Keeps the five most recently created teachers from the "teacher" collection live. Each snapshot
 * rebuilds latestElements, and an update event is posted so observers can refresh.
 */
package de.alvenor.videoapp.home.models

import android.util.Log
import bolts.Task
import com.google.firebase.firestore.Query
import de.alvenor.videoapp.home.vos.NewsTeacherVO
import java.util.ArrayList

/**
 * Model for the latest teachers
 */
object FirestoreNewsTeachersModel : AFirestoreNewsModel() {

    private const val TAG = "NewsTeachersModel"
    override fun lastVisitedKey() =  "${sessionModel.userId}_ye_newTeachers_last_visited_timestamp_in_ms"

    override fun setup(): Task<Any> {
        // Loads the stored visited ids before the listener can deliver data.
        initializeSeen()
        addSnapshotListener()
        return Task.forResult(null)
    }

    private fun addSnapshotListener() {
        val teacherRef = firestore.root.collection("teacher")
        val query = teacherRef
                .orderBy("created_at", Query.Direction.DESCENDING)
                .limit(5)

        listener = query
                .addSnapshotListener { documentSnapshots, exception ->
                    if (exception != null) {
                        Log.d(TAG, "Error fechting documents: $exception")
                        return@addSnapshotListener
                    }

                    // Each snapshot replaces the list. The index is cleared first, and because a
                    // null index returns early in the setter, nothing is looked up in the old
                    // list. Documents without data are skipped, so the list can hold fewer than
                    // five.
                    if (documentSnapshots != null) {
                        this.lastVisitedIndex = null
                        this.latestElements = ArrayList()
                        documentSnapshots.documents.forEach { document ->
                            val data = document.data ?: return@forEach
                            val teacherData = NewsTeacherVO(data)
                            this.latestElements?.add(teacherData) ?: return@forEach
                        }
                        // send an update notification
                        AFirestoreNewsModel.FirestoreNewsModelEvent.dispatchUpdate()
                    }
                }
    }
}
