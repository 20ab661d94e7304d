// Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore is not served here).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

/** A collection path; as a query it yields every document directly inside it. */
public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(DocumentStore.normalize(path));
    }

    /** The document at a path relative to this collection ("id", or "id/sub/id2" for nested ones). */
    @NonNull
    public DocumentReference document(@NonNull String documentPath) {
        return new DocumentReference(path + "/" + DocumentStore.normalize(documentPath));
    }
}
