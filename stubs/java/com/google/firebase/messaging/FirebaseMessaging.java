// Stand-in for com.google.firebase.messaging.FirebaseMessaging. The served SDK cannot run here: getInstance() needs an
// initialised FirebaseApp (the app has no Firebase project options) and topics are kept by FCM's server. This one keeps
// the installation's topics itself. The served FirebaseMessagingService and RemoteMessage stay.
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    private FirebaseMessaging() {
    }

    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** Test call: the topics this installation is subscribed to. */
    @NonNull
    public Set<String> testTopics() {
        return topics;
    }

    @NonNull
    public Task<Void> subscribeToTopic(@NonNull String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    @NonNull
    public Task<Void> unsubscribeFromTopic(@NonNull String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
