package de.alvenor.videoapp.video

import android.net.Uri
import android.os.AsyncTask
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/**
 * Get redirect for certain url in the background.
 *
 * @param videoPlaybackActivity receiver of type [IRedirectUrlTask] that receives the result when the job is finished.
 */
class GetRedirectUrlAsyncTask(videoPlaybackActivity: IRedirectUrlTask, uri: Uri) : AsyncTask<Void, Void, String?>() {

    /**
     * Weak references keep the task from holding the receiver alive after it is gone.
     */
    private val receiverRef = WeakReference(videoPlaybackActivity)
    private val uriRef = WeakReference(uri)
    private val uriStrong: Uri = uri

    override fun doInBackground(vararg voids: Void?): String? {
        var con: HttpURLConnection? = null
        return try {
            val uri: Uri? = uriRef.get()
            // The task holds the uri strongly, so it is still available here; a malformed uri
            // makes URL throw MalformedURLException, and the catch returns null.
            val url = URL(uri.toString())
            con = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            // Redirects are not followed so that the first response's Location header can be read;
            // it is null when that header is absent.
            con.instanceFollowRedirects = false
            con.connect()
            con.getHeaderField("Location")
        } catch (e: IOException) {
            e.printStackTrace()
            null
        } finally {
            con?.disconnect()
        }
    }

    override fun onPostExecute(redirectUrl: String?) {
        // Nothing is delivered when there is no redirect, or when the receiver has been collected.
        if (redirectUrl == null) {
            return
        }
        val r = receiverRef.get()
        r?.onRedirectUrlTaskComplete(redirectUrl)
    }

    interface IRedirectUrlTask {
        fun onRedirectUrlTaskComplete(redirectUrl: String)
    }

}
