// Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (firebase-firestore is not served here).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Map;

/** A document in a query result; it always exists, so its data and object are never null. */
public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String path, Map<String, Object> fields) {
        super(path, fields);
    }

    @NonNull
    @Override
    public Map<String, Object> getData() {
        return super.getData();
    }

    @NonNull
    @Override
    public <T> T toObject(@NonNull Class<T> valueType) {
        return super.toObject(valueType);
    }
}
