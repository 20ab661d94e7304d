/*
 * Loads filter styles from the "style" collection under the Firestore root and keeps them in a
 * companion-object list that every instance shares. The styles getter queries only while that list
 * is empty. Otherwise it completes at once from the cache. The id lookups read only the cache, so
 * they return null until a fetch has succeeded. clearPersistedStyles makes the next read query
 * again.
 */
package de.alvenor.videoapp.global.services.firestore

import bolts.Task
import bolts.TaskCompletionSource
import de.alvenor.videoapp.programs.vos.FilterCategoryStyle
import org.koin.java.KoinJavaComponent

class FirestoreStylesService : IFirestoreStylesService {

    companion object {
        val fetchedStyles: MutableList<FilterCategoryStyle> = mutableListOf()

        fun getPersistedStyle(id: Int?): FilterCategoryStyle? {
            return fetchedStyles.find { it.id == id }
        }

        fun clearPersistedStyles() {
            fetchedStyles.clear()
        }

        /**
         * Parses the id as an Int. A string such as "abc" fails to parse and is looked up as a
         * null id.
         */
        fun getPersistedStyle(id: String?): FilterCategoryStyle? {
            return getPersistedStyle(id?.let {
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
     * Two calls made before the first query finishes both fetch. Merging with distinct keeps
     * first-seen order without duplicates: [A, B] plus [B, C] gives [A, B, C].
     */
    private fun saveFetchedStylesDistinctly(all: List<FilterCategoryStyle>) {
        val distinctStyles = (fetchedStyles.toMutableList() + all).distinct()
        fetchedStyles.clear()
        fetchedStyles.addAll(distinctStyles)
    }

    override val styles: Task<List<FilterCategoryStyle>> get() {
        val taskCompletionSource = TaskCompletionSource<List<FilterCategoryStyle>>()

        // An empty result leaves the cache empty, so the next call queries again.
        if (fetchedStyles.isEmpty()) {
            fService.root.collection("style").get()
                .addOnSuccessListener { result ->
                    val styles = mutableListOf<FilterCategoryStyle>()
                    if (result != null) {
                        for (document in result) {
                            val style = document.toObject(FilterCategoryStyle::class.java)
                            styles.add(style)
                        }
                    }
                    saveFetchedStylesDistinctly(styles)
                    taskCompletionSource.setResult(styles)
                }
                .addOnFailureListener { e ->
                    taskCompletionSource.trySetError(e)
                }
        } else {
            // Completes with the shared mutable cache list itself rather than a copy.
            taskCompletionSource.setResult(fetchedStyles)
        }

        return taskCompletionSource.task
    }

}
