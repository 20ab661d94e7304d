/*
 * Shapes the notifications the download manager shows for a download batch.
 * notificationDisplayState decides whether a status gets a dismissible stacked notification or the
 * single persistent one. customNotificationFrom sets the icon and title and then picks the content
 * by status: deleted, error, completed, or a 0–100 progress bar for every other status. Each
 * variant gets a tap action that opens MainActivity and auto-cancels the notification.
 */
package de.alvenor.videoapp.downloads.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.novoda.downloadmanager.DownloadBatchStatus;
import com.novoda.downloadmanager.DownloadError;
import com.novoda.downloadmanager.NotificationCustomizer;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.global.MainActivity;

class DownloadsNotification implements NotificationCustomizer<DownloadBatchStatus> {

    /**
     * Passed as the indeterminate flag so the progress bar shows the actual fraction instead of an
     * endless animation.
     */
    private static final boolean NOT_INDETERMINATE = false;

    private final Context context;
    private final Resources resources;
    private final int notificationIcon;

    DownloadsNotification(Context context, int notificationIcon) {
        this.context = context;
        this.resources = context.getResources();
        this.notificationIcon = notificationIcon;
    }

    @Override
    public NotificationDisplayState notificationDisplayState(DownloadBatchStatus status) {
        DownloadBatchStatus.Status currentStatus = status.status();
        // PAUSED also gets a dismissible notification, yet it falls to the default branch below
        // and so still shows a progress bar. Every status not listed here keeps the single
        // persistent notification.
        if (currentStatus == DownloadBatchStatus.Status.DOWNLOADED || currentStatus == DownloadBatchStatus.Status.DELETED || currentStatus == DownloadBatchStatus.Status.DELETING || currentStatus == DownloadBatchStatus.Status.ERROR || currentStatus == DownloadBatchStatus.Status.PAUSED) {
            return NotificationDisplayState.STACK_NOTIFICATION_DISMISSIBLE;
        }

        return NotificationDisplayState.SINGLE_PERSISTENT_NOTIFICATION;
    }

    @Override
    public Notification customNotificationFrom(NotificationCompat.Builder builder, DownloadBatchStatus status) {
        String title = status.getDownloadBatchTitle().asString();

        NotificationCompat.Builder notificationBuilder = builder.setSmallIcon(notificationIcon).setContentTitle(title);

        // From Android 12, the system may delay showing foreground-service notifications.
        // FOREGROUND_SERVICE_IMMEDIATE asks for this one to be shown at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        }

        switch (status.status()) {
            case DELETED:
            case DELETING:
                return createDeletedNotification(notificationBuilder);

            case ERROR:
                return createErrorNotification(notificationBuilder, status.downloadError());

            case DOWNLOADED:
                return createCompletedNotification(notificationBuilder);

            default:
                return createProgressNotification(notificationBuilder, status);
        }
    }

    private Notification createDeletedNotification(NotificationCompat.Builder builder) {
        String contentDeleted = resources.getString(R.string.downloads_notification_content_deleted);
        addActionToNotificationBuilder(builder);

        return builder.setContentText(contentDeleted).build();
    }

    private Notification createErrorNotification(NotificationCompat.Builder builder, DownloadError downloadError) {
        // The error type's enum name is put into the text, so downloadError must be non-null
        // whenever the status is ERROR.
        String contentError = resources.getString(R.string.downloads_notification_content_error, downloadError.type().name());
        addActionToNotificationBuilder(builder);

        return builder.setContentText(contentError).build();
    }

    private Notification createCompletedNotification(NotificationCompat.Builder builder) {
        String contentComplete = resources.getString(R.string.downloads_notification_content_completed);
        addActionToNotificationBuilder(builder);

        return builder.setContentText(contentComplete).build();
    }

    private Notification createProgressNotification(NotificationCompat.Builder builder, DownloadBatchStatus status) {
        // setProgress takes ints, so the byte counts are scaled to a 0-100 range here.
        float bytesTotal = status.bytesTotalSize();
        int total = 100;
        // Example: with 50,000,000 of 200,000,000 bytes downloaded, this gives 25. A zero or
        // negative total gives 0 rather than dividing by it.
        int current = bytesTotal > 0 ? (int) (status.bytesDownloaded() * 100 / bytesTotal) : 0;
        // The text uses the library's own percentage, which is computed separately from the bar
        // value above.
        String contentProgress = resources.getString(R.string.downloads_notification_content_progress, status.percentageDownloaded());
        addActionToNotificationBuilder(builder);

        return builder.setProgress(total, current, NOT_INDETERMINATE).setContentText(contentProgress).build();
    }

    private void addActionToNotificationBuilder(NotificationCompat.Builder builder) {
        Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("notifications", "downloads");
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it this
        // intent, removing any activities above it, instead of stacking a new instance.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
        int pendingIntentPermission = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The truncated current time serves as the request code, so separate calls usually get
        // separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), (int) System.currentTimeMillis(), notificationIntent, pendingIntentPermission);

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
    }
}
