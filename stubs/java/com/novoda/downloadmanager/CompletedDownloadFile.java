// Stand-in for com.novoda.downloadmanager.CompletedDownloadFile (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

/** A file that is already on disk, handed to the manager by a migration. */
public final class CompletedDownloadFile {
    private final String newFileLocation;

    public CompletedDownloadFile(@NonNull String newFileLocation) {
        this.newFileLocation = newFileLocation;
    }

    @NonNull
    public String newFileLocation() {
        return newFileLocation;
    }
}
