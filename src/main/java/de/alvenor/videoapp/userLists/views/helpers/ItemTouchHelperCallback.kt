package de.alvenor.videoapp.userLists.views.helpers

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag-to-reorder for a list: no swipe, and no long-press start, because the row asks for the
 * drag itself (ItemTouchHelper.startDrag). The adapter hears the start (toPosition -1), each live
 * move, and the drop with the start and end positions.
 */
class ItemTouchHelperCallback(private val adapterListener: ItemTouchHelperAdapterListener) : ItemTouchHelper.Callback() {

    /**
     * Adapter position where the current drag began, NO_POSITION while nothing is dragged.
     */
    private var dragStartPosition = RecyclerView.NO_POSITION

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return adapterListener.onItemMove(false, source.adapterPosition, target.adapterPosition)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // swiping is disabled
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            dragStartPosition = viewHolder.adapterPosition
            adapterListener.onItemMove(false, dragStartPosition, -1)
            (viewHolder as? ItemTouchHelperViewHolderListener)?.onItemHeld()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    /**
     * Called when the dragged row has settled. A drop on the start position reports nothing.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        (viewHolder as? ItemTouchHelperViewHolderListener)?.onItemDropped()
        val endPosition = viewHolder.adapterPosition
        if (dragStartPosition != RecyclerView.NO_POSITION && endPosition != RecyclerView.NO_POSITION && endPosition != dragStartPosition) {
            adapterListener.onItemMove(true, dragStartPosition, endPosition)
        }
        dragStartPosition = RecyclerView.NO_POSITION
    }
}
