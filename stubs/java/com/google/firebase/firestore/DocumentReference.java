// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served here).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    @NonNull
    public CollectionReference collection(@NonNull String collectionPath) {
        return new CollectionReference(path + "/" + DocumentStore.normalize(collectionPath));
    }

    private DocumentSnapshot read() {
        return new DocumentSnapshot(path, DocumentStore.document(path));
    }

    /** Completes with the document; a missing document gives a snapshot whose data is null. */
    @NonNull
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(read());
    }

    /** The store is never written, so the listener gets the current document once, on the main looper. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        return Query.deliverOnce(listener, this::read);
    }
}
