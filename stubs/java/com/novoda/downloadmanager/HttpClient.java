// Stand-in for com.novoda.downloadmanager.HttpClient (the novoda download manager is not served here).
package com.novoda.downloadmanager;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/** Runs the manager's HTTP requests; the manager closes each response. */
public interface HttpClient {
    @NonNull
    Response execute(@NonNull Request request) throws IOException;
}
