// Stand-in for com.novoda.downloadmanager.DownloadBatchIdCreator (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

public final class DownloadBatchIdCreator {
    private DownloadBatchIdCreator() {
    }

    /** The id names the batch's folder, so characters other than letters, digits, '.', '_' and '-' become '_'. */
    @NonNull
    public static DownloadBatchId createSanitizedFrom(@NonNull String rawId) {
        return new DownloadBatchId(rawId.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}
