// Stand-in for com.novoda.downloadmanager.DownloadBatchTitle (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

public final class DownloadBatchTitle {
    private final String title;

    DownloadBatchTitle(String title) {
        this.title = title;
    }

    @NonNull
    public String asString() {
        return title;
    }
}
