// Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served here).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/** One document as read from the in-memory store; fields is null when the document does not exist. */
public class DocumentSnapshot {
    private final String path;
    final Map<String, Object> fields;

    DocumentSnapshot(String path, Map<String, Object> fields) {
        this.path = path;
        this.fields = fields;
    }

    @NonNull
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A fresh copy of the fields (Long for whole numbers, ArrayList, HashMap, Timestamp), or null if missing. */
    @Nullable
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return fields == null ? null : (Map<String, Object>) Values.copy(fields);
    }

    /** The fields mapped onto a new instance of the class (see ObjectMapper), or null if missing. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return fields == null ? null : ObjectMapper.toObject(fields, valueType, getId());
    }
}
