/*
 * Tracks the newest items of one Firestore-backed page and which of their ids the user has opened,
 * persisting those ids under pageKey. setup loads the stored ids, starts a Timer that calls the
 * subclass's addSnapshotListener immediately and then every 30 minutes, and also calls it once
 * directly to return its task. Subclasses fill latestItems from that listener and must override
 * pageKey, because the base getter throws. isPageSeen and hasUnseen read the stored list, not
 * seenNewItemIds.
 */
package de.alvenor.videoapp.home.models

import android.content.Context

import bolts.Task

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.home.vos.FirestoreRecentItemsModelData
import de.alvenor.videoapp.settings.util.helpers.SettingsDebugHelper

import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.concurrent.timer
import kotlin.concurrent.timerTask

import org.koin.java.KoinJavaComponent.inject

abstract class BaseFirestoreRecentItemsModel: IRecentItemsModel, IFirestoreRecentItemsModel {
    override var latestItems: MutableList<FirestoreRecentItemsModelData>? = null
    /**
     * Kept so that setup and logout can cancel the running refresh schedule.
     */
    private var timer: Timer? = null

    /**
     * Koin's inject returns a Lazy, so the service is resolved on first access rather than at
     * construction.
     */
    private val firestoreLazy: Lazy<IFirestoreService> = inject(IFirestoreService::class.java)
    protected val firestore: IFirestoreService get() = firestoreLazy.value

    private val sessionModelLazy: Lazy<ISessionModel> = inject(ISessionModel::class.java)
    protected val sessionModel: ISessionModel get() = sessionModelLazy.value

    private val persistentDataModelLazy: Lazy<PersistentDataUtil> = inject(PersistentDataUtil::class.java)
    private val persistentDataModel: PersistentDataUtil get() = persistentDataModelLazy.value

    // returns: the IDs of the Firestore Object already seen
    override val seenNewItemIds = ArrayList<Int>()

    /**
     * initializeSeen appends the stored ids to whatever seenNewItemIds already holds.
     */
    fun setup(context: Context): Task<*> {
        initializeSeen(context)

        // start listening for new changes, update every half hour
        timer?.cancel()
        // The earlier timer was cancelled just above, so one schedule runs per model. The interval
        // is 1,800,000 ms and the first run has no delay.
        val interval = TimeUnit.MINUTES.toMillis(30)
        // The second argument false makes this a non-daemon timer thread, named from pageKey.
        timer = Timer(pageKey + "Timer", false).apply {
            scheduleAtFixedRate(timerTask {
                addSnapshotListener(context)
            }, 0, interval)
        }

        return addSnapshotListener(context)
    }

    fun initializeSeen(context: Context) {
        seenNewItemIds.addAll(getLastVisitedIndices(context))
    }

    fun storeLastVisitedIndices(context: Context) {
        persistentDataModel.storeIntArrayList(seenNewItemIds, pageKey, context)
    }

    override val pageKey: String
        get() = throw Error("getPageKey() has not been implemented")

    /**
     * Only when the debug setting is on does this stop the refresh and clear the in-memory ids.
     * The persisted list is left as is.
     */
    override fun logout() {
        if (SettingsDebugHelper.isResetRecentItemsOnLogoutEnabled()) {
            timer?.cancel()
            seenNewItemIds.clear()
        }
    }

    fun getLastVisitedIndices(context: Context): List<Int> {
        return persistentDataModel.getIntArrayList(pageKey, context)
    }

    /**
     * Ids added to seenNewItemIds count here only after storeLastVisitedIndices has written them.
     */
    fun isPageSeen(context: Context, id: Int): Boolean {
        val lastVisitedIndices = getLastVisitedIndices(context)
        for (index in lastVisitedIndices) {
            if(index == id) {
                return true
            }
        }
        return false
    }

    /**
     * Adds the id only if it belongs to one of latestItems; for example, id 7 with no matching
     * item adds nothing, yet the stored list is rewritten either way.
     */
    fun setItemAsVisited(context: Context, id: Int) {
        val item = latestItems?.find {
            val index = it.id

            return@find index == id
        }
        item?.id?.let { seenNewItemIds.add(it) }

        storeLastVisitedIndices(context)
    }

    /**
     * Returns false when latestItems is null or empty, and true as soon as one item id is missing
     * from the stored list.
     */
    override fun hasUnseen(context: Context): Boolean {
        val lastVisitedIndices = getLastVisitedIndices(context)

        latestItems?.forEach { item ->
            if (!lastVisitedIndices.contains(item.id)) {
                return true
            }
        }

        return false
    }

    abstract fun addSnapshotListener(context: Context): Task<*>
}
