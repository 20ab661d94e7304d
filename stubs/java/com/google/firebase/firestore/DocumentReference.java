// Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served here).
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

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

    /** The listener gets the current document on the main looper, and again after each write of it. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<DocumentSnapshot> listener) {
        AtomicBoolean removed = new AtomicBoolean();
        Runnable deliver = () -> new Handler(Looper.getMainLooper()).post(() -> {
            if (!removed.get()) {
                listener.onEvent(read(), null);
            }
        });
        deliver.run();
        ListenerRegistration watching = DocumentStore.watch(path, deliver);
        return () -> {
            removed.set(true);
            watching.remove();
        };
    }

    /** Writes the document (null removes it) as the app's servers do and tells its listeners; for tests only, the app only reads. */
    public void setTestData(@Nullable Map<String, Object> fields) {
        DocumentStore.write(path, fields);
    }
}
