// Stand-in for com.novoda.downloadmanager.DownloadError (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

public final class DownloadError {
    public enum Type {
        NETWORK_ERROR_CANNOT_DOWNLOAD_FILE,
        FILE_CANNOT_BE_WRITTEN,
        FILE_CANNOT_BE_CREATED_LOCALLY_INSUFFICIENT_FREE_SPACE
    }

    private final Type type;

    DownloadError(Type type) {
        this.type = type;
    }

    @NonNull
    public Type type() {
        return type;
    }
}
