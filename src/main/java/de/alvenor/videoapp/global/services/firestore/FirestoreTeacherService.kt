/*
 * Loads filter teachers from the "teacher" collection, ordered by first name, and keeps them in a
 * companion-object list that every instance shares. The teachers getter queries only while that
 * list is empty. Otherwise it completes at once from the cache. The id lookups read only the cache
 * and return null until a fetch has succeeded. clearPersistedTeachers makes the next read query
 * again.
 */
package de.alvenor.videoapp.global.services.firestore

import bolts.Task
import bolts.TaskCompletionSource
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher
import org.koin.java.KoinJavaComponent

class FirestoreTeacherService : IFirestoreTeacherService {

    companion object {
        val fetchedTeachers: MutableList<FilterCategoryTeacher> = mutableListOf()

        fun getPersistedTeacher(id: Int?): FilterCategoryTeacher? {
            return fetchedTeachers.find { it.id == id }
        }

        fun clearPersistedTeachers() {
            fetchedTeachers.clear()
        }

        /**
         * Parses the id as an Int. Text that fails to parse is looked up as a null id.
         */
        fun getPersistedTeacher(id: String?): FilterCategoryTeacher? {
            return getPersistedTeacher(id?.let {
                try {
                    return@let it.toInt()
                } catch (e: Exception) {
                    null
                }
            })
        }

    }

    private val fService: IFirestoreService by KoinJavaComponent.inject(IFirestoreService::class.java)

    /**
     * Overlapping fetches can deliver the same teachers twice. Appending and applying distinct
     * keeps the first-seen order: [A, B] plus [B, C] gives [A, B, C].
     */
    private fun saveFetchedTeachersDistinctly(all: List<FilterCategoryTeacher>) {
        val distinctTeachers = (fetchedTeachers.toMutableList() + all).distinct()
        fetchedTeachers.clear()
        fetchedTeachers.addAll(distinctTeachers)
    }

    override val teachers: Task<List<FilterCategoryTeacher>> get() {
        val taskCompletionSource = TaskCompletionSource<List<FilterCategoryTeacher>>()

        if (fetchedTeachers.isEmpty()) {
            fService.root.collection("teacher").orderBy("firstname").get()
                .addOnSuccessListener { result ->
                    val teachers = mutableListOf<FilterCategoryTeacher>()
                    if (result != null) {
                        for (document in result) {
                            val teacher = document.toObject(FilterCategoryTeacher::class.java)
                            teachers.add(teacher)
                        }
                    }
                    saveFetchedTeachersDistinctly(teachers)
                    // Completes with the fetched list in first-name order, not with the merged
                    // cache.
                    taskCompletionSource.setResult(teachers)
                }
                .addOnFailureListener { e ->
                    taskCompletionSource.trySetError(e)
                }
        } else {
            // Hands out the live cache list, which later merges or clears change.
            taskCompletionSource.setResult(fetchedTeachers)
        }

        return taskCompletionSource.task
    }

}
