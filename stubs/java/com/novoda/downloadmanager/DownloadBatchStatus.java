// Stand-in for com.novoda.downloadmanager.DownloadBatchStatus (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The state of one batch at the moment it was reported. Byte counts are floats, as the app stores them. */
public interface DownloadBatchStatus {
    enum Status {
        QUEUED,
        DOWNLOADING,
        PAUSED,
        ERROR,
        DELETING,
        DELETED,
        DOWNLOADED,
        UNKNOWN;

        @NonNull
        public String toRawValue() {
            return name();
        }

        /** The status a raw value stands for; UNKNOWN for any other text. */
        @NonNull
        public static Status from(@Nullable String rawValue) {
            for (Status status : values()) {
                if (status.name().equals(rawValue)) {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    @NonNull
    DownloadBatchId getDownloadBatchId();

    @NonNull
    DownloadBatchTitle getDownloadBatchTitle();

    @NonNull
    Status status();

    /** Set only while the status is ERROR. */
    @Nullable
    DownloadError downloadError();

    int percentageDownloaded();

    float bytesDownloaded();

    float bytesTotalSize();
}
