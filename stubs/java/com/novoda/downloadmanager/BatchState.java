// Part of the stand-in for the novoda download manager (not served here): one batch's files and progress, as kept in
// memory and in the manager's index file. Guarded by its own monitor.
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

final class BatchState {
    final DownloadBatchId id;
    final String title;
    final String directory;
    final List<BatchFile> files;
    DownloadBatchStatus.Status status;
    DownloadError error;
    long bytesDownloaded;
    long bytesTotal;

    BatchState(DownloadBatchId id, String title, File directory, List<BatchFile> files,
               DownloadBatchStatus.Status status) {
        this.id = id;
        this.title = title;
        this.directory = directory.getAbsolutePath();
        this.files = files;
        this.status = status;
    }

    /** Where a file of this batch is written: {@code <directory>/<path>/<name>}. */
    File target(BatchFile file) {
        File folder = file.path.isEmpty() ? new File(directory) : new File(directory, file.path);
        String name = file.fileName;
        if (name == null) {
            String address = file.networkAddress().replaceAll("[?#].*$", "");
            name = address.substring(address.lastIndexOf('/') + 1);
        }
        return new File(folder, name);
    }

    synchronized DownloadBatchStatus snapshot() {
        return new Snapshot(id, new DownloadBatchTitle(title), status, error, bytesDownloaded, bytesTotal);
    }

    private static final class Snapshot implements DownloadBatchStatus {
        private final DownloadBatchId id;
        private final DownloadBatchTitle title;
        private final Status status;
        private final DownloadError error;
        private final long downloaded;
        private final long total;

        Snapshot(DownloadBatchId id, DownloadBatchTitle title, Status status, DownloadError error, long downloaded,
                 long total) {
            this.id = id;
            this.title = title;
            this.status = status;
            this.error = error;
            this.downloaded = downloaded;
            this.total = total;
        }

        @NonNull
        @Override
        public DownloadBatchId getDownloadBatchId() {
            return id;
        }

        @NonNull
        @Override
        public DownloadBatchTitle getDownloadBatchTitle() {
            return title;
        }

        @NonNull
        @Override
        public Status status() {
            return status;
        }

        @Override
        public DownloadError downloadError() {
            return error;
        }

        @Override
        public int percentageDownloaded() {
            return total > 0 ? (int) (downloaded * 100 / total) : 0;
        }

        @Override
        public float bytesDownloaded() {
            return downloaded;
        }

        @Override
        public float bytesTotalSize() {
            return total;
        }
    }
}
