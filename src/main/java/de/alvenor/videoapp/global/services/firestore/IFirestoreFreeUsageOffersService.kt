/*
 * Declares a query for free usage offers that yields a raw Firestore QuerySnapshot.
 */
package de.alvenor.videoapp.global.services.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

interface IFirestoreFreeUsageOffersService {
    fun getFreeUsageOffers(): Task<QuerySnapshot>
}
