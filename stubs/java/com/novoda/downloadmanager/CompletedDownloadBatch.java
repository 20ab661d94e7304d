// Stand-in for com.novoda.downloadmanager.CompletedDownloadBatch (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

import java.util.List;

/** A batch whose files are already on disk, handed to the manager by a migration. */
public final class CompletedDownloadBatch {
    final String title;
    private final DownloadBatchId downloadBatchId;
    private final List<CompletedDownloadFile> completedDownloadFiles;

    public CompletedDownloadBatch(@NonNull String title, @NonNull DownloadBatchId downloadBatchId,
                                  @NonNull List<CompletedDownloadFile> completedDownloadFiles) {
        this.title = title;
        this.downloadBatchId = downloadBatchId;
        this.completedDownloadFiles = completedDownloadFiles;
    }

    @NonNull
    public DownloadBatchId downloadBatchId() {
        return downloadBatchId;
    }

    @NonNull
    public List<CompletedDownloadFile> completedDownloadFiles() {
        return completedDownloadFiles;
    }
}
