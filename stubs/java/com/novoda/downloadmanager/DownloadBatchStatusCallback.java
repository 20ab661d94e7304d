// Stand-in for com.novoda.downloadmanager.DownloadBatchStatusCallback (the novoda download manager is not served
// here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

public interface DownloadBatchStatusCallback {
    void onUpdate(@NonNull DownloadBatchStatus downloadBatchStatus);
}
