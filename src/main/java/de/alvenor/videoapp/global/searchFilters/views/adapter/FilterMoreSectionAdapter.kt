/*
 * Shows the "more" filter options as a list of sections, each row a title above a group of chips,
 * both read from the shared view model by position. On bind, chips are matched to the section's
 * children by view id. Chips no longer listed are dropped, and missing ones are built through
 * FilterMainFragment.createChipView with this adapter's inflater and listener. Every chip's
 * checked state is reset from the view model's applied ids.
 */
package de.alvenor.videoapp.global.searchFilters.views.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.searchFilters.data.dataModel.BaseFilterOptionResponse
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterOptionMoreResponse
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel
import de.alvenor.videoapp.global.searchFilters.fragment.FilterMainFragment

class FilterMoreSectionAdapter(
    private val filterAndSearchViewModel: FilterAndSearchViewModel,
    private val clickListener: CompoundButton.OnCheckedChangeListener,
    private val layoutInflater: LayoutInflater
) : RecyclerView.Adapter<FilterMoreSectionAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_section_title)
        val chipGroup: ChipGroup = view.findViewById(R.id.chip_group)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_filter_more_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val sectionData: FilterOptionMoreResponse? =
            filterAndSearchViewModel.filterMoreOptions.getOrNull(position)
        val dataSet = sectionData?.children
        holder.title.text = sectionData?.label
        val chipGroup = holder.itemView.findViewById<ChipGroup>(R.id.chip_group)

        // Chips that are not among this section's children are removed. A null list leaves
        // whatever chips the recycled row already holds.
        if (dataSet != null) {
            val childIds = dataSet.map { it.id }
            // Walks backward so that removing a chip does not shift the indices still to be
            // visited.
            for (i in chipGroup.childCount - 1 downTo 0) {
                if (chipGroup.getChildAt(i).id !in childIds) chipGroup.removeViewAt(i)
            }
        }

        dataSet?.forEachIndexed { index, childData ->
            val filterOption = BaseFilterOptionResponse().apply {
                id = childData.id
                disabled = childData.disabled
                label = childData.label
            }
            // True when this child's id is among the applied options; it drives the chip's checked
            // state.
            val newChip = filterAndSearchViewModel.appliedFilterMoreOptions.contains(childData.id)
            val chip = ((chipGroup.findViewById<Chip>(childData.id))
                ?: FilterMainFragment.createChipView(
                    layoutInflater,
                    filterOption,
                    newChip,
                    childData.disabled,
                    clickListener
                ))
            // Reset on every bind, so a reused chip follows the view model rather than its last
            // state.
            chip.isChecked = newChip

            // Only a freshly created chip lacks a parent, and adding a chip that already has one
            // would throw. New chips are appended at the end of the group.
            if (chip.parent == null) chipGroup.addView(chip)
        }

    }

    override fun getItemCount(): Int = filterAndSearchViewModel.filterMoreOptions.size

}
