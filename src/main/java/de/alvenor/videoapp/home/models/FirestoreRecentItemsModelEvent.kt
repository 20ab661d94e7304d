/*
 * Posts a payload-free UPDATE event on the default EventBus so that subscribers refresh recent
 * items.
 */
package de.alvenor.videoapp.home.models

import org.greenrobot.eventbus.EventBus

class FirestoreRecentItemsModelEvent(var type: FirestoreRecentItemsModelEvent.Type) {
    enum class Type {
        UPDATE
    }

    companion object {
        fun dispatchUpdate() {
            // Any exception from posting is swallowed, so the caller continues.
            try {
                EventBus.getDefault().post(FirestoreRecentItemsModelEvent(Type.UPDATE))
            } catch (error: Exception) { }
        }
    }
}
