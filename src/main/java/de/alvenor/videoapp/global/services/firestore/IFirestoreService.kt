/*
 * Exposes the Firestore document whose collections the style and teacher services query.
 */
package de.alvenor.videoapp.global.services.firestore

import com.google.firebase.firestore.DocumentReference

interface IFirestoreService {
    val root: DocumentReference
}
