// Stand-in for com.novoda.downloadmanager.DownloadManager (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

import java.util.List;

public interface DownloadManager {
    void download(@NonNull Batch batch);

    void pause(@NonNull DownloadBatchId downloadBatchId);

    void resume(@NonNull DownloadBatchId downloadBatchId);

    void delete(@NonNull DownloadBatchId downloadBatchId);

    void addCompletedBatch(@NonNull CompletedDownloadBatch completedDownloadBatch);

    @NonNull
    List<DownloadBatchStatus> getAllDownloadBatchStatuses();

    void addDownloadBatchCallback(@NonNull DownloadBatchStatusCallback callback);

    void removeDownloadBatchCallback(@NonNull DownloadBatchStatusCallback callback);
}
