/*
 * Fetches the free-usage offer with the highest id among those flagged for android, returning
 * Firestore's own task with at most one document.
 */
package de.alvenor.videoapp.global.services.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot

class FirestoreFreeUsageOffersService(
    private val fService: IFirestoreService
) : IFirestoreFreeUsageOffersService {

    override fun getFreeUsageOffers(): Task<QuerySnapshot> {
        return fService.root.collection("free_usage_offers")
            .orderBy("id", Query.Direction.DESCENDING)
            .whereEqualTo("android", true)
            .limit(1).get()

    }
}
