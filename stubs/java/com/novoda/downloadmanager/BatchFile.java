// Stand-in for com.novoda.downloadmanager.BatchFile (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

/** One file of a batch: where it comes from, and its folder and name inside the batch's folder. */
public final class BatchFile {
    private final String networkAddress;
    final String path;
    final String fileName;

    BatchFile(String networkAddress, String path, String fileName) {
        this.networkAddress = networkAddress;
        this.path = path;
        this.fileName = fileName;
    }

    @NonNull
    public String networkAddress() {
        return networkAddress;
    }
}
