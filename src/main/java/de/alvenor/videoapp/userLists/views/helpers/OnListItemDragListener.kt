/*
 * Callbacks asking to start a list item drag, then reporting its start and its end positions.
 */
package de.alvenor.videoapp.userLists.views.helpers

import androidx.recyclerview.widget.RecyclerView

interface OnListItemDragListener {
    fun onShouldTriggerDrag(holder: RecyclerView.ViewHolder, itemId: Int, startPosition: Int)
    fun onDragStarted(itemId: Int, startPosition: Int)
    fun onDragFinished(itemId: Int, startPosition: Int, endPosition: Int)
}
