package de.alvenor.videoapp.downloads.services

import com.novoda.downloadmanager.HttpClient

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Runs the download manager's requests on the app's OkHttp client, so its timeouts and the
 * CustomDownloadInterceptor apply to every download.
 */
class CustomHttpClient(private val okHttpClient: OkHttpClient) : HttpClient {
    override fun execute(request: Request): Response = okHttpClient.newCall(request).execute()
}
