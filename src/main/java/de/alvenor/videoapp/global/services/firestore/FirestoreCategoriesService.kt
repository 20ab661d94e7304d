/*
 * Reads categories from the "category" collection under the locale-dependent Firestore root and
 * turns each document into a FirestoreCategoryVO. Results come back as bolts tasks completed from
 * Firestore's success and failure listeners. getCategories returns every document, and getCategory
 * returns the one matching an id.
 */
package de.alvenor.videoapp.global.services.firestore

import android.util.Log
import bolts.Task
import bolts.TaskCompletionSource
import com.google.firebase.firestore.CollectionReference
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import org.koin.java.KoinJavaComponent.inject

/**
 * Maps Firestore Categories to documents
 */
class FirestoreCategoriesService : IFirestoreCategoriesService {
    private val firestoreService: IFirestoreService by inject(IFirestoreService::class.java)

    override fun getCategories(): Task<List<FirestoreCategoryVO>> {

        val taskCompletionSource = TaskCompletionSource<List<FirestoreCategoryVO>>()

        val categoriesRef: CollectionReference = getCategoriesRef()

        categoriesRef.get()
            .addOnSuccessListener { result ->

                val categories = ArrayList<FirestoreCategoryVO>()

                // Keeps the query's document order; an empty collection gives an empty list, not
                // an error.
                for (document in result) {
                    categories.add(
                        FirestoreCategoryVO(document.data)
                    )

                    Log.d("Firestore_Categories", "${document.id} => ${document.data}")
                }

                taskCompletionSource.setResult(categories)
            }
            .addOnFailureListener { exception ->
                Log.w("Firestore_Categories", "Error getting documents: ", exception)
                // trySetError leaves the task unchanged if it was already completed.
                taskCompletionSource.trySetError(exception)
            }

        return taskCompletionSource.task
    }

    /**
     * Matches categories whose "ids" array contains id and uses the first match; no match gives a
     * null result. A query failure is passed to the task as an error.
     */
    override fun getCategory(id: String): Task<FirestoreCategoryVO> {

        var getCategoryByIdCallback = TaskCompletionSource<FirestoreCategoryVO>()

        val categoriesRef = getCategoriesRef()

        val query = categoriesRef.whereArrayContains("ids", id)
        // A first document whose data is null also ends in the null result, because the inner let
        // then yields null and the elvis branch runs.
        query.get().addOnSuccessListener { documents ->

            documents.documents.firstOrNull()?.let { firstDoc ->
                firstDoc.data?.let { data ->
                    val firestoreCategoryVO = FirestoreCategoryVO(data)
                    getCategoryByIdCallback.setResult(firestoreCategoryVO)
                }
            } ?: getCategoryByIdCallback.setResult(null)
        }
            .addOnFailureListener { exception ->
                getCategoryByIdCallback.trySetError(exception)
            }

        return getCategoryByIdCallback.task
    }

    private fun getCategoriesRef(): CollectionReference {
        // The root is resolved again on each call, so a locale change between calls reads a
        // different set of categories.
        return firestoreService.root.collection("category")
    }
}
