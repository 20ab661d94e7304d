/*
 * Shows answer options as a single-choice list. Tapping a row toggles its selected state, stores
 * that answer's id in selectedItem (or -1 once deselected), tells the listener the position and
 * new state, then rebinds every row. On each bind, only the row whose answerId equals selectedItem
 * is shown as selected. selectItem lets callers preselect an answer by id, and the view holder
 * picks a top, last or middle background from the row's position.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.databinding.RowItemSingleAnswerBinding
import de.alvenor.videoapp.onboarding.model.vos.AnswerVO
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.OnItemClickListener

class AnswersSingleSelectionAdapter(
  val clickListener: OnItemClickListener
) : ListAdapter<AnswerVO, AnswersSingleSelectionAdapter.AnswerViewHolder>(COMPARATOR) {

  /**
   * Holds an answerId, not a list position; -1 means nothing is selected, so every row binds as
   * unselected.
   */
  var selectedItem: Int = -1

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
    return AnswerViewHolder.create(parent)
  }

  override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
    // Passed to bind so the final row can get its own background.
    val last = itemCount - 1
    val item = getItem(position)
    if (item != null) {
      holder.bind(item, position, last)
      holder.rootLayout.setOnClickListener {
        // The position is read at click time because the row may have moved since it was bound;
        // NO_POSITION means the holder is detached, so the tap is ignored.
        val clickedPosition = holder.adapterPosition
        if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener
        // Because this toggles, a second tap on the selected row clears the selection back to -1.
        it.isSelected = !it.isSelected
        selectedItem = if (it.isSelected) getItem(clickedPosition).answerId else -1
        clickListener.onItemClicked(clickedPosition, it.isSelected)
        // A full rebind is what clears the previously selected row, since selection is worked out
        // again from selectedItem on every bind.
        notifyDataSetChanged()
      }
      // Recomputed on every bind, so a recycled view does not keep another answer's highlight.
      holder.rootLayout.isSelected = selectedItem == getItem(position).answerId
    }
  }

  companion object {
    private val COMPARATOR = object : DiffUtil.ItemCallback<AnswerVO>() {
      // DiffUtil treats two answers as the same row when their ids match, and redraws that row
      // only when the whole value differs.
      override fun areItemsTheSame(oldItem: AnswerVO, newItem: AnswerVO): Boolean {
        return oldItem.answerId == newItem.answerId
      }

      override fun areContentsTheSame(oldItem: AnswerVO, newItem: AnswerVO): Boolean =
        oldItem == newItem
    }
  }

  class AnswerViewHolder(private val binding: RowItemSingleAnswerBinding) :
    RecyclerView.ViewHolder(binding.root) {

    fun bind(post: AnswerVO, position: Int, lastPosition: Int) {
      binding.tvTitle.text = post.label
      binding.rootLayout.background =
        AppCompatResources.getDrawable(
          binding.rootLayout.context, when (position) {
          0 -> R.drawable.bg_list_single_answer_selector_top
          lastPosition -> R.drawable.bg_list_single_answer_selector_last
          else -> R.drawable.bg_list_single_answer_selector
        }
        )
    }

    val rootLayout: ConstraintLayout = binding.rootLayout

    companion object {
      fun create(parent: ViewGroup): AnswerViewHolder {
        val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.row_item_single_answer, parent, false)
        val binding = RowItemSingleAnswerBinding.bind(view)
        return AnswerViewHolder(binding)
      }
    }
  }

  /**
   * Takes an answerId, not a position; an id that no row has leaves every row unselected.
   */
  fun selectItem(itemId: Int) {
    selectedItem = itemId
    notifyDataSetChanged()
  }
}
