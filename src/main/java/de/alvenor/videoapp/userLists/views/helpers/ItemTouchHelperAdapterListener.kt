/*
 * Reports an item moving between positions and whether it was dropped.
 */
package de.alvenor.videoapp.userLists.views.helpers

interface ItemTouchHelperAdapterListener {
    fun onItemMove(isDraggedItemDropped: Boolean, fromPosition: Int, toPosition: Int): Boolean
}
