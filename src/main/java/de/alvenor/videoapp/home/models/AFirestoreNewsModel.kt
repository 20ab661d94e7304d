/*
 * Shared base for the Firestore-backed news lists. Subclasses fill latestElements from snapshot
 * listeners, and this class persists what the user has seen. A timestamp stored under
 * lastVisitedKey() records when the list was last viewed. A JSON list of element ids, stored under
 * that key plus "_IDS", records single visited items. Changes are announced by posting an UPDATE
 * event on the default EventBus.
 */
package de.alvenor.videoapp.home.models

import bolts.Task
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.home.vos.FirestoreNewsModelData
import de.alvenor.videoapp.settings.util.helpers.SettingsDebugHelper
import java.util.ArrayList
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent.inject

abstract class AFirestoreNewsModel : INewsModel, IFirestoreNewsModel {

    protected val firestore by inject<IFirestoreService>(IFirestoreService::class.java)
    protected val sessionModel by inject<ISessionModel>(ISessionModel::class.java)
    private val mPersistentDataModel by inject<PersistentDataUtil>(PersistentDataUtil::class.java)
    private val typeToken = object : TypeToken<ArrayList<Int>>() {}.type

    var listener: ListenerRegistration? = null

    override var latestElements: MutableList<FirestoreNewsModelData>? = null

    /**
     * Setting an index appends the id of the element at that position to visitedIds and rewrites
     * the stored JSON. A null index, a missing list or id, or an id already present skips the
     * write.
     */
    var lastVisitedIndex: Int? = null
        set(value) {
            field = value

            // Persist the id of the visited element once
            if (value == null) return

            if (latestElements == null) return

            val id = latestElements!![value].id ?: return
            if (!visitedIds.contains(id)) {
                visitedIds.add(id)
                mPersistentDataModel.storeStringWithKey(Gson().toJson(visitedIds), lastVisitedIndexesKey)
            }
        }

    private var visitedIds = ArrayList<Int>()

    abstract fun setup() : Task<Any>

    /**
     * Maps the stored ids onto current list positions. For example, visitedIds [7] with element
     * ids [3, 7, 9] gives [1].
     */
    val seenIndexes : ArrayList<Int>
        get() {
        val seenIndexes = ArrayList<Int>()

        latestElements?.forEachIndexed { index, it ->
            val id = it.id ?: return@forEachIndexed
            if (visitedIds.contains(id)) seenIndexes.add(index)
        }

        return seenIndexes
    }

    override fun hasUnseen(): Boolean {
        // Subclass queries sort descending, so the first element is the newest. The default 0
        // makes any dated element count as unseen, and an empty list or a missing date returns
        // true.
        val lastTime = mPersistentDataModel.loadLongForKeyAndDefaultValue(lastVisitedKey(), 0)
        val latestLastUpdate = latestElements?.firstOrNull()?.sortValue?.toDate()?.time ?: return true

        return latestLastUpdate > lastTime
    }

    override fun markAsSeen() {
        val currentTime = Date().time
        mPersistentDataModel.storeLongWithKey(currentTime, lastVisitedKey())
        FirestoreNewsModelEvent.dispatchUpdate()
    }

    override fun initializeSeen() {
        // This must run before any visit is recorded; otherwise the setter would write back a list
        // that lacks the stored ids. A null parse result becomes an empty list.
        visitedIds = Gson().fromJson(mPersistentDataModel.loadStringForKey(lastVisitedIndexesKey), typeToken) ?: ArrayList<Int>()
    }

    override fun logout() {
        if (SettingsDebugHelper.isResetRecentItemsOnLogoutEnabled()) {
            listener?.remove()
            visitedIds = ArrayList()
            lastVisitedIndex = null
            mPersistentDataModel.storeLongWithKey(0, lastVisitedKey())
            mPersistentDataModel.storeStringWithKey(Gson().toJson(visitedIds), lastVisitedIndexesKey)
        }
    }

    override fun lastVisitedKey(): String {
        // Subclasses override this; calling the base version throws.
        throw Error("lastVisitedKey() has not been implemented")
    }

    private val lastVisitedIndexesKey get() = "${lastVisitedKey()}_IDS"

    class FirestoreNewsModelEvent(var type: Type) {

        enum class Type {
            UPDATE
        }

        companion object {
            fun dispatchUpdate() {
                EventBus.getDefault().post(FirestoreNewsModelEvent(Type.UPDATE))
            }
        }
    }
}
