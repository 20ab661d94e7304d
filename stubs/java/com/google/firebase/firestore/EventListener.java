// Stand-in for com.google.firebase.firestore.EventListener (firebase-firestore is not served here).
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
