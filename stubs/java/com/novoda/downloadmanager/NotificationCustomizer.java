// Stand-in for com.novoda.downloadmanager.NotificationCustomizer (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import android.app.Notification;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

/** Builds the notification the manager shows for each status of a batch. */
public interface NotificationCustomizer<T> {
    enum NotificationDisplayState {
        /** Kept on screen (ongoing) while the batch runs. */
        SINGLE_PERSISTENT_NOTIFICATION,
        /** Shown as a notification the user can swipe away. */
        STACK_NOTIFICATION_DISMISSIBLE
    }

    @NonNull
    NotificationDisplayState notificationDisplayState(@NonNull T payload);

    @NonNull
    Notification customNotificationFrom(@NonNull NotificationCompat.Builder builder, @NonNull T payload);
}
