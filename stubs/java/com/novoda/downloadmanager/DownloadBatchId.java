// Stand-in for com.novoda.downloadmanager.DownloadBatchId (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

public final class DownloadBatchId {
    private final String rawId;

    DownloadBatchId(String rawId) {
        this.rawId = rawId;
    }

    @NonNull
    public String rawId() {
        return rawId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DownloadBatchId && rawId.equals(((DownloadBatchId) other).rawId);
    }

    @Override
    public int hashCode() {
        return rawId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return rawId;
    }
}
