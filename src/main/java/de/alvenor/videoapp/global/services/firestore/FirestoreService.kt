/*
 * Gives other services the Firestore document that holds the current locale's content, and turns
 * on offline persistence when the service is created.
 */
package de.alvenor.videoapp.global.services.firestore

import android.content.Context
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import org.koin.java.KoinJavaComponent.inject

class FirestoreService(
    private val context: Context,
    private val internationalizationManager: InternationalizationManager
) : IFirestoreService {

    val db: FirebaseFirestore by inject(FirebaseFirestore::class.java)

    init {
        // Enables offline persistence of Firestore data
        val settings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true).build()
        // Firestore accepts settings only before the instance is first used, so they are applied
        // as soon as the service is built.
        db.setFirestoreSettings(settings)
    }

    override val root: DocumentReference
        get() {
            // Resolved on every access: for a parent path P and locale L, the document is
            // production/P/L.
            val locale = internationalizationManager.getTargetPresentationLocale(context, null)
            val path = context.getString(R.string.firestore_db_parent_path) + "/" + locale

            return db.collection("production").document(path)
        }

    fun clearPersistenceWithCache() {
        // Also drops the teacher and style data held by their services.
        db.clearPersistence()
        FirestoreTeacherService.clearPersistedTeachers()
        FirestoreStylesService.clearPersistedStyles()
    }
}
