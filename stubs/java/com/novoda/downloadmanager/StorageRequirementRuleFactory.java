// Stand-in for com.novoda.downloadmanager.StorageRequirementRuleFactory (the novoda download manager is not served
// here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

public final class StorageRequirementRuleFactory {
    private StorageRequirementRuleFactory() {
    }

    /** Broken when fewer than the given bytes would stay free after the download. */
    @NonNull
    public static StorageRequirementRule createByteBasedRule(long minimumFreeBytes) {
        return (storageDirectory, bytesToWrite) ->
                storageDirectory.getUsableSpace() - bytesToWrite < minimumFreeBytes;
    }
}
