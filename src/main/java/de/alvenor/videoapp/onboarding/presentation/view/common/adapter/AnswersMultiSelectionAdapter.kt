/*
 * Shows answer rows in a RecyclerView and lets several be selected at once. Selection is held in
 * the adapter as a list of answer ids, not in the items. Row clicks, selectItem, deselectItem and
 * selectItems change that list, and each change redraws every row, whose selected state is then
 * read back from the list in onBindViewHolder. Each row picks one of three layouts from whether
 * the answer has a description and a slug.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.databinding.RowItemMultiAnswerBinding
import de.alvenor.videoapp.onboarding.model.vos.AnswerVO
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.OnItemClickListener

class AnswersMultiSelectionAdapter(val clickListener: OnItemClickListener) :
    ListAdapter<AnswerVO, AnswersMultiSelectionAdapter.AnswerViewHolder>(
        COMPARATOR
    ) {


    /**
     * Ids of selected answers, kept apart from the item list so a selection survives submitList
     * and may name ids that are not in it.
     */
    private var selectedItemIds: MutableList<Int> = mutableListOf()

    companion object {
        private val COMPARATOR = object : DiffUtil.ItemCallback<AnswerVO>() {
            // Rows match by answerId; contents are compared with equals, so any field change
            // rebinds the row.
            override fun areItemsTheSame(oldItem: AnswerVO, newItem: AnswerVO): Boolean =
                oldItem.answerId == newItem.answerId

            override fun areContentsTheSame(oldItem: AnswerVO, newItem: AnswerVO): Boolean =
                oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        return AnswerViewHolder.create(parent)
    }

    override fun onBindViewHolder(holder: AnswerViewHolder, position: Int) {
        val current = getItem(position)
        current?.let {
            holder.bind(it)

            holder.rootLayout.setOnClickListener { view ->
                val clickedPosition = holder.adapterPosition
                // Reads the current position because this listener stays attached after binding;
                // clicks are ignored when the position is NO_POSITION.
                if (clickedPosition == RecyclerView.NO_POSITION) return@setOnClickListener

                // The flipped view state decides between add and remove, so the list and the drawn
                // state stay in step. The full redraw then restores isSelected from the list at
                // bind time.
                view.isSelected = !view.isSelected


                if (view.isSelected) {
                    selectedItemIds.add(getItem(clickedPosition).answerId)
                } else {
                    selectedItemIds.remove(getItem(clickedPosition).answerId)

                }
                clickListener.onItemClicked(clickedPosition, view.isSelected)

                notifyDataSetChanged()
            }
            // Recycled rows keep their old view state, so selection is always reset from the id
            // list.
            holder.rootLayout.isSelected = selectedItemIds.contains(getItem(position).answerId)
        }
    }


    /**
     * Adds the id only if it is absent, and redraws only then; with [3], selectItem(3) does
     * nothing and selectItem(5) gives [3, 5].
     */
    fun selectItem(id: Int) {

        val selectedId = selectedItemIds.firstOrNull {
            it == id
        }
        if (selectedId == null) {
            selectedItemIds.add(id)
            notifyDataSetChanged()
        }
    }

    fun deselectItem(id: Int) {
        // remove returns true only when the id was present, so a missing id causes no redraw.
        if (selectedItemIds.remove(id)) {
            notifyDataSetChanged()
        }
    }

    fun selectItems(itemIds: List<Int>) {
        // Replaces the selection with a copy of itemIds; duplicates are kept.
        selectedItemIds = itemIds.toMutableList()
        notifyDataSetChanged()
    }

    class AnswerViewHolder(private val binding: RowItemMultiAnswerBinding) :
        RecyclerView.ViewHolder(binding.root) {

        val rootLayout = binding.rootLayout

        fun bind(post: AnswerVO) {

            // Each branch sets the visibility of every toggled view, since a recycled holder keeps
            // what an earlier answer set. An answer with a slug but no description takes the last
            // branch with empty description text.
            when {
                post.description == null && post.slug == null -> {
                    binding.layoutType2.visibility = View.GONE
                    binding.layoutType3.visibility = View.GONE
                    binding.ivIcon.visibility = View.GONE

                    with(binding.tvTitle1) {
                        visibility = View.VISIBLE
                        text = post.label
                    }


                }
                post.slug == null -> {
                    binding.layoutType2.visibility = View.GONE
                    binding.layoutType3.visibility = View.VISIBLE
                    binding.ivIcon.visibility = View.GONE

                    binding.tvTitle1.visibility = View.GONE

                    with(binding.tvTitle3) {
                        text = post.label
                    }
                    with(binding.tvDescription3) {
                        text = post.description
                    }
                }
                else -> {
                    binding.layoutType2.visibility = View.VISIBLE
                    binding.layoutType3.visibility = View.GONE
                    binding.ivIcon.visibility = View.VISIBLE

                    binding.tvTitle1.visibility = View.GONE


                    with(binding.tvTitle2) {
                        text = post.label
                    }
                    with(binding.tvDescription2) {
                        text = post.description
                    }

                    // The icon is picked from keywords contained in the slug
                    val slug = post.slug!!.lowercase()
                    // The first matching keyword wins, so order matters: "sanft-ruhig" gives
                    // ic_ruhig, "prazise-langsam" gives ic_langsam, and "dynamisch-kraftvoll"
                    // matches none and falls back to ic_kraftvoll.
                    val iconDrawable = when {
                        slug.contains("ruhig") -> R.drawable.ic_ruhig
                        slug.contains("spirituell") -> R.drawable.ic_spiritual
                        slug.contains("langsam") -> R.drawable.ic_langsam
                        slug.contains("morgens") -> R.drawable.ic_morgens
                        slug.contains("mittags") -> R.drawable.ic_mittags
                        slug.contains("abends") -> R.drawable.ic_abends
                        slug.contains("jederzeit") -> R.drawable.ic_jederzeit
                        else -> R.drawable.ic_kraftvoll
                    }
                    binding.ivIcon.setImageResource(iconDrawable)

                }

            }


        }

        companion object {
            fun create(parent: ViewGroup): AnswerViewHolder {


                val binding = RowItemMultiAnswerBinding.bind(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.row_item_multi_answer, parent, false)
                )

                return AnswerViewHolder(binding)
            }
        }
    }
}
