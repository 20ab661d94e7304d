/*
 * Backs a bottom-sheet list where row 0 is a fixed favourites toggle and each later row is one
 * user list that can be checked or unchecked. Three pieces of state (the lists, the checked list
 * ids and the favourite flag) each keep a previous copy, taken when their setter is called. The
 * two change checks compare the current state against that copy. Setting each value in initialize
 * mode first makes previous equal current; row clicks then change only the current state, so the
 * checks report what the user altered.
 */
package de.alvenor.videoapp.userLists.views.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.loadImage
import de.alvenor.videoapp.global.searchFilters.views.CircularImageView
import de.alvenor.videoapp.userLists.data.dataModel.UserList

class ListSelectionBottomSheetMenuAdapter : RecyclerView.Adapter<ListSelectionBottomSheetMenuAdapter.ListItemBottomSheetMenuViewHolder>() {

  private var isVideoAsFavourite: Boolean = false
  private val selectedItemIds: MutableList<Int> = arrayListOf()
  private val items: MutableList<UserList> = arrayListOf()

  private val prevSelectedItemIds: MutableList<Int> = arrayListOf()
  private val prevItems: MutableList<UserList> = arrayListOf()
  private var isPrevVideoAsFavourite: Boolean = false

  /**
   * Outside initialize mode the old items become the previous snapshot. In initialize mode the new
   * items are copied there too, so areItemsChanged starts out false.
   */
  fun setItems(items: List<UserList>, isInitializeMode: Boolean = false) {
    prevItems.clear()
    prevItems.addAll(if (isInitializeMode) items else this.items)
    this.items.clear()
    this.items.addAll(items)
  }

  fun setSelectedItems(itemIds: List<Int>, isInitializeMode: Boolean = false) {
    prevSelectedItemIds.clear()
    prevSelectedItemIds.addAll(if (isInitializeMode) itemIds else selectedItemIds)
    selectedItemIds.clear()
    selectedItemIds.addAll(itemIds)
  }

  /**
   * Compares sizes and ids in both directions, so the same lists in a different order count as
   * unchanged.
   */
  fun areItemsChanged(): Boolean = !(prevItems.size == items.size && prevItems.map { it.id }
    .containsAll(items.map { it.id }) && items.map { it.id }
    .containsAll(prevItems.map { it.id }))

  /**
   * Also true when only the favourite flag differs. Example: initialized with [1, 2], a click on
   * list 3 makes current [1, 2, 3], and the size check alone returns true.
   */
  fun isSelectionChanged(): Boolean =
    prevSelectedItemIds.size != selectedItemIds.size || !prevSelectedItemIds.containsAll(
      selectedItemIds
    ) || !selectedItemIds.containsAll(prevSelectedItemIds) || isPrevVideoAsFavourite != isVideoAsFavourite

  /**
   * Returns the live list, so later clicks show through any reference the caller holds.
   */
  fun getSelectedItemIds(): List<Int> = selectedItemIds

  fun setIsFavourite(isFavourite: Boolean,isInitializeMode:Boolean=false) {
    isPrevVideoAsFavourite = if (isInitializeMode) isFavourite else isVideoAsFavourite
    isVideoAsFavourite = isFavourite
  }

  fun getIsFavourite(): Boolean = isVideoAsFavourite

  /**
   * The extra row is the favourites entry at position 0; list items are offset by one.
   */
  override fun getItemCount(): Int = items.size + 1

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemBottomSheetMenuViewHolder {
    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_booksmarks_list_bottom_sheet, parent, false)
    return ListItemBottomSheetMenuViewHolder(itemView)
  }

  override fun onBindViewHolder(holder: ListItemBottomSheetMenuViewHolder, position: Int) {
    if (position > 0) items[position - 1].run { holder.bind(this, selectedItemIds.contains(this.id)) }
    else holder.bind(null, isVideoAsFavourite)
    // The id is looked up at click time from the position captured at bind. Position 0 yields
    // null, which clickItem treats as the favourites row.
    holder.view.setOnClickListener { clickItem(holder, getCurrentItem(position)?.id) }
  }

  private fun getCurrentItem(position: Int): UserList? = if (position > 0) items[position - 1] else null

  /**
   * Updates the checkbox icon in place instead of rebinding the clicked row.
   */
  private fun clickItem(holder: ListItemBottomSheetMenuViewHolder, itemId: Int?) =
    holder.view.findViewById<ImageView>(R.id.selectionCheckbox).run {
      if (itemId != null) {
        val isSelected = !selectedItemIds.contains(itemId)
        if (isSelected) {
          selectedItemIds.add(itemId)
        } else {
          selectedItemIds.remove(itemId)
        }
        // Rebinds the favourites row after any list toggle.
        notifyItemChanged(0)
        holder.toggleChecked(this, isSelected)
      } else {
        // Only the current flag changes here; the previous copy stays, so isSelectionChanged
        // notices the toggle.
        isVideoAsFavourite =!isVideoAsFavourite
        holder.toggleChecked(this, isVideoAsFavourite)
      }
    }

  class ListItemBottomSheetMenuViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    fun toggleChecked(checkBoxView: ImageView, isSelected: Boolean) {
      if (isSelected) checkBoxView.setImageResource(R.drawable.ic_checkmark_white)
      else checkBoxView.setImageDrawable(null)
    }

    fun bind(item: UserList?, selected: Boolean) {
      val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
      val imageImageView = view.findViewById<CircularImageView>(R.id.itemImageView)
      val selectionCheckbox = view.findViewById<ImageView>(R.id.selectionCheckbox)

      // A null item marks the favourites row, which uses a fixed title and a heart icon.
      if (item == null) {
        titleTextView.text = view.context.getString(
          R.string.list_selection_my_favourites_1_line
        )
        imageImageView.setImageResource(R.drawable.ic_heart_with_white_bg)
      } else {
        titleTextView.text = item.title
        val placeHolderDrawable: Drawable? = AppCompatResources.getDrawable(
          view.context, R.drawable.ic_list_image_placeholder
        )
        // Lists without an image URL show the placeholder directly; otherwise the placeholder is
        // passed to loadImage along with the URL.
        if (item.imageUrl != null) {
          imageImageView.loadImage(item.imageUrl, placeHolderDrawable)
        } else {
          imageImageView.setImageDrawable(placeHolderDrawable)
        }
      }
      toggleChecked(selectionCheckbox, selected)
    }
  }
}
