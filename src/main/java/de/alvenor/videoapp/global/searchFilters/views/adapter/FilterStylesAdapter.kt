/*
 * Shows filter options as a list of rows: the view model's categories first, then its styles, each
 * with a coloured square or circle, a title and a checkbox. Selections are id and label pairs, set
 * from outside through setData and the select, deselect and clear methods, which rebind the list
 * when it changes. A tap on an enabled row flips only that row's flag and checkbox and reports it
 * to the click listener, leaving the stored selections untouched.
 */
package de.alvenor.videoapp.global.searchFilters.views.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.searchFilters.data.dataModel.ResponseFilterOption
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel

class FilterStylesAdapter(
    private val clickListener: OnItemClickListener,
    private val filterAndSearchViewModel: FilterAndSearchViewModel
) : RecyclerView.Adapter<FilterStylesAdapter.Holder>() {

    /**
     * Categories followed by styles, rebuilt on each setData; bind positions index into this list.
     */
    private val data = mutableListOf<ResponseFilterOption>()
    /**
     * Selected items as id and label pairs; an item counts as selected only when both match.
     */
    private val selections = mutableListOf<Pair<Int, String?>>()
    /**
     * Set by setData and used only to tell categories from styles; while null, no item is a
     * category.
     */
    private var andSearchViewModel: FilterAndSearchViewModel? = null
    /**
     * The row at this position gets the long top divider, every other row the short one.
     */
    private val dividerPosition: Int = 5
    fun setData(
        andSearchViewModel: FilterAndSearchViewModel,
        keepSelection: Boolean = false
    ) {
        this.andSearchViewModel = andSearchViewModel

        val allData = this.filterAndSearchViewModel.filterCategories.toMutableList()
        allData.addAll(this.filterAndSearchViewModel.filterStyles)
        data.clear()
        data.addAll(allData)
        // Selections survive only with keepSelection, and then only pairs still matching a new
        // item, e.g. (3, "Red") is dropped if no item has id 3 and label "Red".
        if (selections.isEmpty() || !keepSelection) {
            selections.clear()
        } else {
            //data zum filtern verwenden

            selections.removeAll { itemId ->
                data.none { it.id == itemId.first && it.label == itemId.second }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * True when id and label match a category of the view model passed to setData, not the one
     * given to the constructor.
     */
    private fun isItemStyleCategory(id: Int, label: String?): Boolean =
        andSearchViewModel?.filterCategories?.firstOrNull { it.id == id && it.label == label } != null

    fun clearSelection() {
        if (selections.isNotEmpty()) {
            selections.clear()
            notifyDataSetChanged()
        }
    }

    fun selectItem(id: Int, label: String?) {
        if (selections.none { it.first == id && it.second == label }) {
            selections.add(Pair(id, label))
            notifyDataSetChanged()
        }
    }

    /**
     * Replaces the selection unless it already holds every given pair, e.g. with (1, "a") and (2,
     * "b") stored, passing only (1, "a") changes nothing.
     */
    fun selectItems(ids: List<Pair<Int, String>>) {
        if (!selections.containsAll(ids)) {
            selections.clear()
            selections.addAll(ids)
            notifyDataSetChanged()
        }
    }

    /**
     * Removes by pair equality, so id and label must both match; rebinds only when something was
     * removed.
     */
    fun deselectItem(id: Int, label: String) {
        val removed = selections.remove(Pair(id, label))
        if (removed) notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onViewClicked(
            view: View,
            style: ResponseFilterOption,
            position: Int,
            isSelected: Boolean,
            isStyleCategory: Boolean
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_filter_style_item,
            parent, false
        )
        return Holder(root = view)
    }

    private fun isEmpty(): Boolean {
        return data.isEmpty()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (isEmpty()) {
            holder.root.setOnClickListener(null)
            return
        }

        val item: ResponseFilterOption = data[position]
        val isStyleCategory = isItemStyleCategory(item.id, item.label)
        // Categories show their colour in the square image and styles in the circle; the other
        // image is made invisible, so it keeps its space in the layout.
        if (isStyleCategory) {
            item.color?.let { styleColor ->
                holder.ivSquareColor.setColorFilter(Color.parseColor(styleColor))
            }
            holder.ivCircleColor.isInvisible = true
            holder.ivSquareColor.isInvisible = false
        } else {
            item.color?.let { styleColor ->
                holder.ivCircleColor.setColorFilter(Color.parseColor(styleColor))
            }
            holder.ivCircleColor.isInvisible = false
            holder.ivSquareColor.isInvisible = true
        }
        holder.tvTitle.text = item.label
        if (!item.disabled) {
            holder.root.isEnabled = true
            holder.root.alpha = 1F

            var isSelected = selections.any {
                it.first == data[position].id &&
                        it.second == data[position].label
            }
            holder.checkBox.setButtonDrawable(R.drawable.selector_checkbox_filter)
            holder.checkBox.isChecked = isSelected

            // Each tap toggles the captured isSelected, so repeated taps alternate; the selections
            // list itself is not changed here.
            holder.root.setOnClickListener {
                isSelected = !isSelected
                holder.checkBox.isChecked = isSelected
                clickListener.onViewClicked(
                    holder.itemView,
                    item,
                    position = position,
                    isSelected,
                    isStyleCategory
                )
            }
        } else {
            // Disabled rows are half transparent, ignore taps and use the disabled checkbox
            // drawable, but still show whether they are selected.
            holder.root.isEnabled = false
            holder.root.alpha = 0.5F
            holder.checkBox.setButtonDrawable(R.drawable.selector_disabled_filter)
            holder.checkBox.isChecked = selections.any {
                it.first == item.id && it.second == item.label
            }

            holder.root.setOnClickListener(null)
        }
        //kleine Checkbox einfärben wenns zur Farbe passt
        item.color?.let {
            // Color.parseColor throws on a string it cannot parse, so item colours must be valid
            // colour strings.
            val color = Color.parseColor(item.color)
            val isColorDark = isColorDark(color)
            if (isColorDark) {
                holder.checkBox.buttonTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.white
                        )
                    )
            } else {
                holder.checkBox.buttonTintList = ColorStateList
                    .valueOf(
                        ContextCompat.getColor(
                            holder.itemView.context,
                            R.color.grey_gold
                        )
                    )
            }
        }
        holder.topDividerLong.isVisible = position == dividerPosition
        holder.topDividerShort.isVisible = position != dividerPosition
    }

    /**
     * Darkness is one minus the weighted red, green and blue brightness scaled to 0..1, e.g. pure
     * red gives 1 - 76.2 / 255 ≈ 0.70, so a white checkbox tint, while white gives 0 and takes
     * grey_gold.
     */
    private fun isColorDark(color: Int): Boolean {
        val darkness =
            1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness >= 0.3
    }

    /**
     * Looks up the row's views once when the holder is created, so binding does not search the
     * layout again.
     */
    class Holder(val root: View) : RecyclerView.ViewHolder(root) {
        val tvTitle: TextView = itemView.findViewById(R.id.tv_text)
        val ivCircleColor: ImageView = itemView.findViewById(R.id.iv_circle_color)
        val ivSquareColor: ImageView = itemView.findViewById(R.id.iv_square_color)
        val checkBox: CheckBox = itemView.findViewById(R.id.cb_checkbox)
        val topDividerLong: View = itemView.findViewById(R.id.style_separator_long)
        val topDividerShort: View = itemView.findViewById(R.id.style_separator_short)
    }
}
