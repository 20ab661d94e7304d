// Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served here): the entry
// point to an in-memory, read-only document store seeded from a JSON file (see DocumentStore).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    @NonNull
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public void setFirestoreSettings(@NonNull FirebaseFirestoreSettings settings) {
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** There is no local cache to clear: the documents live in memory as loaded from the seed. */
    @NonNull
    public Task<Void> clearPersistence() {
        return Tasks.forResult(null);
    }
}
