// Stand-in for com.novoda.downloadmanager.Batch (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Files downloaded together under one id, into {@code <storage root>/<id>/}. */
public final class Batch {
    final StorageRoot storageRoot;
    private final DownloadBatchId downloadBatchId;
    final String title;
    private final List<BatchFile> batchFiles;

    private Batch(StorageRoot storageRoot, DownloadBatchId downloadBatchId, String title,
                  List<BatchFile> batchFiles) {
        this.storageRoot = storageRoot;
        this.downloadBatchId = downloadBatchId;
        this.title = title;
        this.batchFiles = Collections.unmodifiableList(batchFiles);
    }

    /** A null storage root means the manager's primary downloads directory. */
    @NonNull
    public static Builder with(@Nullable StorageRoot storageRoot, @NonNull DownloadBatchId downloadBatchId,
                               @Nullable String title) {
        return new Builder(storageRoot, downloadBatchId, title == null ? "" : title);
    }

    @NonNull
    public DownloadBatchId downloadBatchId() {
        return downloadBatchId;
    }

    @NonNull
    public List<BatchFile> batchFiles() {
        return batchFiles;
    }

    public static final class Builder {
        private final StorageRoot storageRoot;
        private final DownloadBatchId downloadBatchId;
        private final String title;
        private final List<BatchFile> files = new ArrayList<>();

        private Builder(StorageRoot storageRoot, DownloadBatchId downloadBatchId, String title) {
            this.storageRoot = storageRoot;
            this.downloadBatchId = downloadBatchId;
            this.title = title;
        }

        @NonNull
        public FileBuilder downloadFrom(@NonNull String networkAddress) {
            return new FileBuilder(this, networkAddress);
        }

        @NonNull
        public Batch build() {
            return new Batch(storageRoot, downloadBatchId, title, files);
        }
    }

    public static final class FileBuilder {
        private final Builder parent;
        private final String networkAddress;
        private String path = "";
        private String fileName;

        private FileBuilder(Builder parent, String networkAddress) {
            this.parent = parent;
            this.networkAddress = networkAddress;
        }

        /** A folder inside the batch's folder ("" for none) and a file name (null: the address's last segment). */
        @NonNull
        public FileBuilder saveTo(@NonNull String path, @Nullable String fileName) {
            this.path = path;
            this.fileName = fileName;
            return this;
        }

        @NonNull
        public Builder apply() {
            parent.files.add(new BatchFile(networkAddress, path, fileName));
            return parent;
        }
    }
}
