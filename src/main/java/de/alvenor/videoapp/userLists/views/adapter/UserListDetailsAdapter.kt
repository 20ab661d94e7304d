/*
 * Backs a reorderable RecyclerView of one user list's videos, where each row is a pair of list
 * entry and video. setData first merges last-touch times with a companion list shared by every
 * adapter instance. It then replaces the rows, passes the videos to the base adapter and records
 * the pairs in that shared list. Drag gestures arrive through onItemMove, which swaps rows while
 * the drag is in progress and reports the start and the drop to the optional drag listener.
 */
package de.alvenor.videoapp.userLists.views.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.userLists.data.dataModel.UserListItem
import de.alvenor.videoapp.userLists.views.helpers.ItemTouchHelperAdapterListener
import de.alvenor.videoapp.userLists.views.helpers.OnListItemDragListener
import de.alvenor.videoapp.videoList.adapters.BaseVideoListAdapter
import de.alvenor.videoapp.videoList.views.BaseVideoListItemHolder
import de.alvenor.videoapp.videoList.views.UserVideoListItemViewHolder
import java.util.Collections

class UserListDetailsAdapter(val clickListener: OnItemClickListener, private val dragCallback: OnListItemDragListener?) :
    BaseVideoListAdapter<UserVideoListItemViewHolder>(FirestoreCategoryVO.Type.UserFavorites), ItemTouchHelperAdapterListener {

    companion object {
        /**
         * Shared by all instances and only ever appended to by setData, with one entry per video
         * id, so its entries outlive a single adapter and are never replaced.
         */
        internal var lastCombinedData: MutableList<Pair<UserListItem, FirestoreVideoVO>> = mutableListOf()
    }

    /**
     * Rows as displayed; indexes here are adapter positions, and drag moves reorder this list in
     * place.
     */
    internal val data: MutableList<Pair<UserListItem, FirestoreVideoVO>> = mutableListOf()

    var isFavoriteMode: Boolean = false

    fun setData(data: List<Pair<UserListItem, FirestoreVideoVO>>) {
        // Copy the last touch time of previously combined items to the new data, if there is one.
        val touchMap =
            lastCombinedData.associateBy(
                { it.first.itemId },
                { it }
            )
        // Carries lastTouchTime forward from an earlier pair whose itemId equals this video's id.
        // Only a null or blank incoming time takes the earlier value; otherwise the earlier pair takes the incoming one.
        data.forEach { pair ->
            val originalPair = touchMap[pair.second.id]
            val lastTouchTime = originalPair?.first?.lastTouchTime
            if (pair.first.lastTouchTime.isNullOrBlank()) {
                if (!lastTouchTime.isNullOrBlank()) {
                    pair.first.lastTouchTime = lastTouchTime
                }
            } else {
                originalPair?.first?.lastTouchTime = pair.first.lastTouchTime
            }
        }

        // An empty list is ignored, so the previous rows and the base adapter's data stay as they
        // were.
        if (data.isNotEmpty()) {
            this.data.clear()
            this.data.addAll(data)
            updateData(data.map { pair -> pair.second })
        }

        // Make sure not to add duplicate items to the combined/last data source
        addUniqueItems(items = lastCombinedData, sourceList = data)
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): UserVideoListItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_user_list_details_item, viewGroup, false)
        // The cast throws if the base returns another holder type; favourite mode is applied only
        // at creation, so changing isFavoriteMode later reaches only holders inflated afterwards.
        return (getViewHolderForCategory(view) as UserVideoListItemViewHolder).apply {
            setListeners(this@UserListDetailsAdapter as BaseVideoListItemHolder.VideoListItemClickListener, clickListener, dragCallback)
            setIsFavouriteMode(this@UserListDetailsAdapter.isFavoriteMode)
        }
    }

    override fun onBindViewHolder(holder: UserVideoListItemViewHolder, position: Int) {
        val nodeSet = data[position]
        holder.updateData(
            nodeSet,
            userProgramVO,
            userProgramUnitIndex,
            userProgramVO?.getProgramUnit(userProgramUnitIndex)?.id,
            userProgramVO?.programUserId
        )
    }

    private fun isEmpty() = data.isEmpty()

    fun swapItems(position1: Int, position2: Int) {
        // A position at or past the end makes this a no-op with no notification.
        if (position1 < data.size && position2 < data.size) {
            Collections.swap(data, position1, position2)
            notifyItemMoved(position1, position2)
        }
    }

    /**
     * Each call is one of three events: a drop is reported to the listener, toPosition -1 marks a
     * drag start, and anything else is an intermediate step that swaps the two rows at once. For
     * example, dragging row 1 down two slots arrives as moves 1→2 then 2→3. Returns true in every
     * case.
     */
    override fun onItemMove(isDraggedItemDropped: Boolean, fromPosition: Int, toPosition: Int): Boolean {
        if (isDraggedItemDropped) {
            // The rows were already swapped during the drag, so the entry at toPosition is the
            // dragged video.
            dragCallback?.onDragFinished(data[toPosition].second.id, fromPosition, toPosition)
        } else if (toPosition == -1) {
            dragCallback?.onDragStarted(data[fromPosition].second.id, fromPosition)
        } else {
            Collections.swap(data, fromPosition, toPosition)
            notifyItemMoved(fromPosition, toPosition)
        }
        return true
    }

    private fun addUniqueItems(items: MutableList<Pair<UserListItem, FirestoreVideoVO>>, sourceList: List<Pair<UserListItem, FirestoreVideoVO>>) {
        // Keeps the first pair seen for each video id; later pairs with the same id are skipped,
        // including duplicates within sourceList itself.
        val uniqueIds = items.mapTo(HashSet<Int>()) { it.second.id }
        sourceList.forEach { pair ->
            if (!uniqueIds.contains(pair.second.id)) {
                items.add(pair)
                uniqueIds.add(pair.second.id)
            }
        }
    }

    interface OnItemClickListener {
        fun onViewClicked(viewVo: FirestoreVideoVO, position: Int, clickSource: ItemClickSource)
    }

    enum class ItemClickSource {
        SourceOptionsIndicator
    }
}
