// Stand-in for com.novoda.downloadmanager.DownloadManagerBuilder (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

public final class DownloadManagerBuilder {
    private final Context context;
    private final Handler callbackHandler;
    private final int notificationIcon;
    private StorageRequirementRule storageRequirementRule;
    private HttpClient httpClient;
    private NotificationCustomizer<DownloadBatchStatus> notificationCustomizer;

    private DownloadManagerBuilder(Context context, Handler callbackHandler, int notificationIcon) {
        this.context = context.getApplicationContext();
        this.callbackHandler = callbackHandler;
        this.notificationIcon = notificationIcon;
    }

    /** Callbacks and notifications run on the handler's thread. */
    @NonNull
    public static DownloadManagerBuilder newInstance(@NonNull Context context, @NonNull Handler callbackHandler,
                                                     int notificationIcon) {
        return new DownloadManagerBuilder(context, callbackHandler, notificationIcon);
    }

    @NonNull
    public DownloadManagerBuilder withStorageRequirementRules(@NonNull StorageRequirementRule rule) {
        storageRequirementRule = rule;
        return this;
    }

    @NonNull
    public DownloadManagerBuilder withCustomHttpClient(@NonNull HttpClient client) {
        httpClient = client;
        return this;
    }

    @NonNull
    public DownloadManagerBuilder withNotification(@NonNull NotificationCustomizer<DownloadBatchStatus> customizer) {
        notificationCustomizer = customizer;
        return this;
    }

    @NonNull
    public DownloadManager build() {
        HttpClient client = httpClient;
        if (client == null) {
            OkHttpClient okHttpClient = new OkHttpClient();
            client = request -> okHttpClient.newCall(request).execute();
        }
        return new BatchDownloader(context, callbackHandler, notificationIcon, storageRequirementRule, client,
                notificationCustomizer);
    }
}
