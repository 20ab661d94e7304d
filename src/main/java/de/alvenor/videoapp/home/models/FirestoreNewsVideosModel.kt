/*
 * Keeps up to twelve of the newest videos whose published_at lies before the moment the query was
 * built, and refreshes that query every hour through a timer. Each timer tick removes the previous
 * listener and registers a new one with the current time as the cutoff. Every snapshot is parsed
 * into latestElements before an update event is posted. The timer is cancelled on logout and
 * before setup starts a new one.
 */
package de.alvenor.videoapp.home.models

import android.content.Context
import android.util.Log
import bolts.Task
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.services.firestore.FirestoreVideoService
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.fixedRateTimer
import org.koin.java.KoinJavaComponent.inject

/**
 * Model for the latest published videos
 */
object FirestoreNewsVideosModel : AFirestoreNewsModel() {

    private const val TAG = "NewsVideosModel"
    private val videosRef = firestore.root.collection("video")
    private var timer : Timer? = null
    private val context by inject<Context>(Context::class.java)

    override fun lastVisitedKey() =  "${sessionModel.userId}_ye_newVideos_last_visited_timestamp_in_ms"

    override fun setup(): Task<Any> {
        initializeSeen()

        /**
         * Requery the db every hour (because of the server sided filter for published.at :/)
         */
        timer?.cancel()
        // An initial delay of 0 registers the first listener at once; the non-daemon timer then
        // repeats every 3,600,000 ms.
        timer = fixedRateTimer("NewsVideosModelTimer", false, 0L, TimeUnit.HOURS.toMillis(1)) {
            addSnapshotListener()
        }
        return Task.forResult(null)
    }

    /**
     * Override logout to cancel the timer
     */
    override fun logout() {
        timer?.cancel()
        // The timer is cancelled regardless of what the base logout does, since the base only
        // resets anything when the debug reset option is enabled.
        super.logout()
    }

    internal fun addSnapshotListener() {
        // Drops the listener from the previous tick so that snapshots for an outdated cutoff stop
        // arriving.
        listener?.remove()

        /**
         * Server sided sorted filtered query
         */
        val query = videosRef
                .orderBy("published_at", Query.Direction.DESCENDING)
                .whereLessThan("published_at", Date())
                .limit(20)

        listener = query
                .addSnapshotListener { documentSnapshots, exception ->
                    if (exception != null) {
                        Log.d(TAG, "Error fechting documents: $exception")
                        return@addSnapshotListener
                    }

                    if (documentSnapshots != null) {
                        parseAndSet(documentSnapshots)
                        // send an update notification
                        AFirestoreNewsModel.FirestoreNewsModelEvent.dispatchUpdate()
                    }
                }
    }

    /**
     * Copies the favorite state of the given video onto the matching cached element.
     */
    fun updateData(videoData: FirestoreVideoVO) {
        // latestElements is null until the first snapshot arrives, so nothing is updated
        // before then.
        for (candidate in this.latestElements ?: return) {
            // Only FirestoreVideoVO elements carry a favorite flag; the loop stops at the first
            // matching id.
            if (candidate !is FirestoreVideoVO) continue
            val candidateVideoData = candidate
            if (candidateVideoData.id == videoData.id) {
                candidateVideoData.isFavorite = videoData.isFavorite
                break
            }
        }
    }

    private fun parseAndSet(querySnapshot: QuerySnapshot) {
        this.latestElements = ArrayList()
        this.lastVisitedIndex = null
        for (document in querySnapshot) {
            // The query fetches 20 documents but at most 12 are kept. Documents that
            // getParsedVideoData rejects with null are skipped, so later ones can still fill the
            // list.
            val videoData = FirestoreVideoService().getParsedVideoData(context, document) ?: continue
            this.latestElements?.add(videoData) ?: continue
            if (this.latestElements!!.size == 12) {
                break
            }
        }
    }
}
