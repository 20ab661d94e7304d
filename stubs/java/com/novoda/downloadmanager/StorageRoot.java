// Stand-in for com.novoda.downloadmanager.StorageRoot (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

public interface StorageRoot {
    @NonNull
    String path();
}
