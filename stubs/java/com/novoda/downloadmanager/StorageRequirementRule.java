// Stand-in for com.novoda.downloadmanager.StorageRequirementRule (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

import java.io.File;

public interface StorageRequirementRule {
    /** True if writing the bytes into the directory would break the rule. */
    boolean hasViolatedRule(@NonNull File storageDirectory, long bytesToWrite);
}
