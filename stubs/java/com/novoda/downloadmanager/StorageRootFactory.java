// Stand-in for com.novoda.downloadmanager.StorageRootFactory (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

public final class StorageRootFactory {
    private StorageRootFactory() {
    }

    /** The "downloads" folder in the app's private files directory. */
    @NonNull
    public static StorageRoot createPrimaryStorageDownloadsDirectoryRoot(@NonNull Context context) {
        String path = new File(context.getFilesDir(), "downloads").getAbsolutePath();
        return () -> path;
    }
}
