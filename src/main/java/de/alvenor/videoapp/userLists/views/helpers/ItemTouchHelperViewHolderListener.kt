package de.alvenor.videoapp.userLists.views.helpers

/**
 * A callback for [ItemTouchHelper].
 */
interface ItemTouchHelperViewHolderListener {

    /**
     * Will be called when an item has been dropped.
     */
    fun onItemDropped()

    /**
     * Will be called when an item has been held, and subsequently interacted with.
     */
    fun onItemHeld()
}
