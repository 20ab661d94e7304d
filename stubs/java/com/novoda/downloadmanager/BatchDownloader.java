// Part of the stand-in for the novoda download manager (not served here): downloads each batch's files over HTTP
// into the app's storage on a background thread and reports every status to the callbacks and the notification.
package com.novoda.downloadmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static com.novoda.downloadmanager.DownloadBatchStatus.Status.DELETED;
import static com.novoda.downloadmanager.DownloadBatchStatus.Status.DELETING;
import static com.novoda.downloadmanager.DownloadBatchStatus.Status.DOWNLOADED;
import static com.novoda.downloadmanager.DownloadBatchStatus.Status.DOWNLOADING;
import static com.novoda.downloadmanager.DownloadBatchStatus.Status.ERROR;
import static com.novoda.downloadmanager.DownloadBatchStatus.Status.PAUSED;
import static com.novoda.downloadmanager.DownloadBatchStatus.Status.QUEUED;

/**
 * Batches run one at a time, in the order they were queued. A paused batch keeps its partial file and continues
 * with an HTTP range request when resumed. The batches are kept in an index file in the app's files directory, so
 * a new manager continues where the last one stopped.
 */
final class BatchDownloader implements DownloadManager {
    private static final String CHANNEL_ID = "download_manager";
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final Handler callbackHandler;
    private final int notificationIcon;
    private final StorageRequirementRule storageRequirementRule;
    private final HttpClient httpClient;
    private final NotificationCustomizer<DownloadBatchStatus> notificationCustomizer;
    private final String primaryRoot;
    private final File index;
    private final Gson gson = new Gson();
    private final Map<DownloadBatchId, BatchState> batches = new LinkedHashMap<>();
    private final List<DownloadBatchStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "download-manager");
        thread.setDaemon(true);
        return thread;
    });

    private static final class Failure extends Exception {
        final DownloadError.Type type;

        Failure(DownloadError.Type type, Throwable cause) {
            super(type.name(), cause);
            this.type = type;
        }
    }

    BatchDownloader(Context context, Handler callbackHandler, int notificationIcon, StorageRequirementRule rule,
                    HttpClient httpClient, NotificationCustomizer<DownloadBatchStatus> notificationCustomizer) {
        this.context = context;
        this.callbackHandler = callbackHandler;
        this.notificationIcon = notificationIcon;
        this.storageRequirementRule = rule;
        this.httpClient = httpClient;
        this.notificationCustomizer = notificationCustomizer;
        this.primaryRoot = StorageRootFactory.createPrimaryStorageDownloadsDirectoryRoot(context).path();
        this.index = new File(context.getFilesDir(), "download_batches.json");
        load();
    }

    private void load() {
        if (!index.isFile()) {
            return;
        }
        BatchState[] saved;
        try (Reader reader = Files.newBufferedReader(index.toPath(), StandardCharsets.UTF_8)) {
            saved = gson.fromJson(reader, BatchState[].class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + index, e);
        }
        for (BatchState state : saved) {
            if (state.status == DELETING || state.status == DELETED) {
                deleteRecursively(new File(state.directory));
                continue;
            }
            batches.put(state.id, state);
            if (state.status == QUEUED || state.status == DOWNLOADING) {
                state.status = QUEUED;
                worker.execute(() -> run(state));
            }
        }
    }

    private void save() {
        synchronized (batches) {
            JsonArray saved = new JsonArray();
            for (BatchState state : batches.values()) {
                synchronized (state) {
                    saved.add(gson.toJsonTree(state));
                }
            }
            index.getParentFile().mkdirs();
            try (Writer writer = Files.newBufferedWriter(index.toPath(), StandardCharsets.UTF_8)) {
                gson.toJson(saved, writer);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write " + index, e);
            }
        }
    }

    private BatchState batch(DownloadBatchId id) {
        synchronized (batches) {
            return batches.get(id);
        }
    }

    @Override
    public void download(@NonNull Batch batch) {
        String root = batch.storageRoot != null ? batch.storageRoot.path() : primaryRoot;
        BatchState state = new BatchState(batch.downloadBatchId(), batch.title,
                new File(root, batch.downloadBatchId().rawId()), batch.batchFiles(), QUEUED);
        synchronized (batches) {
            if (batches.containsKey(state.id)) {
                return;
            }
            batches.put(state.id, state);
        }
        save();
        report(state);
        worker.execute(() -> run(state));
    }

    @Override
    public void pause(@NonNull DownloadBatchId downloadBatchId) {
        change(downloadBatchId, QUEUED, PAUSED);
        change(downloadBatchId, DOWNLOADING, PAUSED);
    }

    @Override
    public void resume(@NonNull DownloadBatchId downloadBatchId) {
        if (change(downloadBatchId, PAUSED, QUEUED)) {
            BatchState state = batch(downloadBatchId);
            worker.execute(() -> run(state));
        }
    }

    private boolean change(DownloadBatchId id, DownloadBatchStatus.Status from, DownloadBatchStatus.Status to) {
        BatchState state = batch(id);
        if (state == null) {
            return false;
        }
        synchronized (state) {
            if (state.status != from) {
                return false;
            }
            state.status = to;
        }
        save();
        report(state);
        return true;
    }

    /** Removes the files at once; a running download stops before its next write. */
    @Override
    public void delete(@NonNull DownloadBatchId downloadBatchId) {
        BatchState state;
        synchronized (batches) {
            state = batches.remove(downloadBatchId);
        }
        if (state == null) {
            return;
        }
        synchronized (state) {
            state.status = DELETING;
        }
        report(state);
        synchronized (state) {
            deleteRecursively(new File(state.directory));
            state.status = DELETED;
        }
        save();
        report(state);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    @Override
    public void addCompletedBatch(@NonNull CompletedDownloadBatch completedDownloadBatch) {
        List<BatchFile> files = new ArrayList<>();
        long size = 0;
        for (CompletedDownloadFile completed : completedDownloadBatch.completedDownloadFiles()) {
            File file = new File(completed.newFileLocation());
            files.add(new BatchFile("", "", file.getName()));
            size += file.length();
        }
        DownloadBatchId id = completedDownloadBatch.downloadBatchId();
        BatchState state = new BatchState(id, completedDownloadBatch.title, new File(primaryRoot, id.rawId()), files,
                DOWNLOADED);
        state.bytesDownloaded = size;
        state.bytesTotal = size;
        synchronized (batches) {
            if (batches.containsKey(id)) {
                return;
            }
            batches.put(id, state);
        }
        save();
    }

    @NonNull
    @Override
    public List<DownloadBatchStatus> getAllDownloadBatchStatuses() {
        List<DownloadBatchStatus> statuses = new ArrayList<>();
        synchronized (batches) {
            for (BatchState state : batches.values()) {
                statuses.add(state.snapshot());
            }
        }
        return Collections.unmodifiableList(statuses);
    }

    @Override
    public void addDownloadBatchCallback(@NonNull DownloadBatchStatusCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeDownloadBatchCallback(@NonNull DownloadBatchStatusCallback callback) {
        callbacks.remove(callback);
    }

    private void report(BatchState state) {
        DownloadBatchStatus status = state.snapshot();
        callbackHandler.post(() -> {
            for (DownloadBatchStatusCallback callback : callbacks) {
                callback.onUpdate(status);
            }
            notify(status);
        });
    }

    private void notify(DownloadBatchStatus status) {
        if (notificationCustomizer == null) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(notificationIcon);
        Notification notification = notificationCustomizer.customNotificationFrom(builder, status);
        if (notificationCustomizer.notificationDisplayState(status)
                == NotificationCustomizer.NotificationDisplayState.SINGLE_PERSISTENT_NOTIFICATION) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        manager.notify(status.getDownloadBatchId().rawId(), NOTIFICATION_ID, notification);
    }

    /** Downloads the batch's files in turn; stops quietly once the batch is paused or deleted. */
    private void run(BatchState state) {
        synchronized (state) {
            if (state.status != QUEUED) {
                return;
            }
            state.status = DOWNLOADING;
            state.bytesDownloaded = 0;
        }
        report(state);
        DownloadBatchStatus.Status end = DOWNLOADED;
        DownloadError error = null;
        try {
            long before = 0;
            for (BatchFile file : state.files) {
                if (!fetch(state, file, before)) {
                    return;
                }
                synchronized (state) {
                    before = state.bytesDownloaded;
                }
            }
        } catch (Failure failure) {
            end = ERROR;
            error = new DownloadError(failure.type);
        }
        synchronized (state) {
            if (state.status != DOWNLOADING) {
                return;
            }
            state.status = end;
            state.error = error;
        }
        save();
        report(state);
    }

    /** One file: continues a partial file with a range request; false if the batch stopped meanwhile. */
    private boolean fetch(BatchState state, BatchFile file, long before) throws Failure {
        File target = state.target(file);
        long existing = target.isFile() ? target.length() : 0;
        Request.Builder request = new Request.Builder().url(file.networkAddress());
        if (existing > 0) {
            request.header("Range", "bytes=" + existing + "-");
        }
        try (Response response = httpClient.execute(request.build())) {
            boolean partial = response.code() == 206;
            if (response.code() == 416 && existing > 0) {
                return progress(state, before + existing, existing);
            }
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new Failure(DownloadError.Type.NETWORK_ERROR_CANNOT_DOWNLOAD_FILE,
                        new IOException("HTTP " + response.code()));
            }
            long kept = partial ? existing : 0;
            long remaining = Math.max(body.contentLength(), 0);
            if (!progress(state, before + kept + remaining, kept)) {
                return false;
            }
            File folder = target.getParentFile();
            folder.mkdirs();
            if (storageRequirementRule != null && storageRequirementRule.hasViolatedRule(folder, remaining)) {
                throw new Failure(DownloadError.Type.FILE_CANNOT_BE_CREATED_LOCALLY_INSUFFICIENT_FREE_SPACE, null);
            }
            return copy(state, body.byteStream(), target, partial);
        } catch (IOException e) {
            throw new Failure(DownloadError.Type.NETWORK_ERROR_CANNOT_DOWNLOAD_FILE, e);
        }
    }

    /** Raises the total to at least the given bytes and adds the kept bytes; false if the batch stopped. */
    private boolean progress(BatchState state, long total, long added) {
        synchronized (state) {
            if (state.status != DOWNLOADING) {
                return false;
            }
            state.bytesTotal = Math.max(state.bytesTotal, total);
            state.bytesDownloaded += added;
        }
        report(state);
        return true;
    }

    private boolean copy(BatchState state, InputStream in, File target, boolean append) throws IOException, Failure {
        FileOutputStream out;
        synchronized (state) {
            if (state.status != DOWNLOADING) {
                return false;
            }
            try {
                out = new FileOutputStream(target, append);
            } catch (IOException e) {
                throw new Failure(DownloadError.Type.FILE_CANNOT_BE_WRITTEN, e);
            }
        }
        try (FileOutputStream file = out) {
            byte[] buffer = new byte[64 * 1024];
            int percentage = state.snapshot().percentageDownloaded();
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                synchronized (state) {
                    if (state.status != DOWNLOADING) {
                        return false;
                    }
                    try {
                        file.write(buffer, 0, read);
                    } catch (IOException e) {
                        throw new Failure(DownloadError.Type.FILE_CANNOT_BE_WRITTEN, e);
                    }
                    state.bytesDownloaded += read;
                    state.bytesTotal = Math.max(state.bytesTotal, state.bytesDownloaded);
                }
                int now = state.snapshot().percentageDownloaded();
                if (now != percentage) {
                    percentage = now;
                    report(state);
                }
            }
        }
        return true;
    }
}
