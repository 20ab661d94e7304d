/*
 * Shows teachers as round pictures with two-line names and tracks which are selected. setData
 * stores the list, enabled teachers first, as both the full copy and the shown list, and
 * filterData rebuilds the shown list from the full copy by name. The select methods edit a list of
 * ids. Each change calls notifyDataSetChanged, and binding reads the shown list and the ids to set
 * border, bold text, tint and clicks. Clicks on enabled pictures go to the OnItemClickListener,
 * while disabled ones only show a toast.
 */
package de.alvenor.videoapp.global.searchFilters.views.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher
import de.alvenor.videoapp.global.searchFilters.views.CircularImageView

import kotlin.math.roundToInt

class TeacherAdapter(val clickListener: OnItemClickListener) :
    RecyclerView.Adapter<TeacherAdapter.Holder>() {
    companion object {
        const val COLOR_TEAL = "#009090"
        const val BOARDER_SIZE_SELECTED_ITEM_IMAGE_DB = 3.5f
        /**
         * Fraction of the border color's alpha used for the tint on selected pictures.
         */
        const val TINT_COLOR_PERCENTAGE_SELECTED_ITEM_IMAGE = 0.3f
        const val ALPHA_DISABLED_ITEM = 0.5f
    }

    private val data: MutableList<FilterCategoryTeacher> = mutableListOf()
    private var originalData: MutableList<FilterCategoryTeacher> = mutableListOf()
    /**
     * Ids of selected teachers; they may include teachers hidden by the filter, and setData leaves
     * them untouched.
     */
    private var selectedItems: MutableList<Int> = mutableListOf()

    class Holder(val root: View) : RecyclerView.ViewHolder(root) {
        val ivPicture: CircularImageView = itemView.findViewById<CircularImageView>(R.id.civ_profile_image)
        val tvName: TextView = itemView.findViewById<TextView>(R.id.tv_profile_name)
        val placeholder =
            AppCompatResources.getDrawable(root.context, R.drawable.ic_placeholder_news)
        // Used for both width and height in the Picasso resize, so images are scaled to a square
        // of the row's height.
        val imageHeightInPixels =
            root.context.resources.getDimensionPixelSize(R.dimen.filter_teacher_item_height)
    }

    override fun getItemCount(): Int = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.layout_teacher_item, parent, false)
        )
    }

    private fun isEmpty(): Boolean = data.isEmpty()

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (isEmpty()) {
            holder.root.setOnClickListener(null)
        } else {
            val item = data[position]
            // Picasso rejects an empty path, so a null or empty URL is replaced with "_"; the
            // placeholder is also set as the error image.
            Picasso.get().load(
                if (item.image_url?.isNotEmpty() == true)
                    item.image_url
                else "_"
            ).apply {
                holder.placeholder?.let {
                    placeholder(it).error(it)
                }
            }
                .resize(holder.imageHeightInPixels, holder.imageHeightInPixels)
                .noFade()
                .into(holder.ivPicture)

            // style_color is overwritten on every bind, so border and tint always come from
            // #009090 and the -1 fallback is not reached.
            item.style_color = COLOR_TEAL
            val itemColor = item.style_color?.let {
                val color = Color.parseColor(it)
                holder.ivPicture.setBorderColor(color)
                color
            } ?: -1
            holder.tvName.text = "${item.firstname}\n${item.lastname}"

            // Both branches set border, typeface and tint, since recycled holders keep the
            // previous row's look.
            if (selectedItems.contains(item.id)) {
                holder.ivPicture.setBorderWidth(
                    ViewUtils.convertDpToPixel(
                        BOARDER_SIZE_SELECTED_ITEM_IMAGE_DB,
                        holder.ivPicture.context
                    )
                )
                holder.tvName.setTypeface(null, Typeface.BOLD)
                // With the opaque teal, the tint alpha is 255 × 0.3 = 76.5, rounded to 77, giving
                // a light teal overlay.
                holder.ivPicture.setColorFilter(
                    adjustColorAlpha(
                        itemColor,
                        TINT_COLOR_PERCENTAGE_SELECTED_ITEM_IMAGE
                    )
                )
            } else {
                holder.ivPicture.setBorderWidth(0f)
                holder.tvName.setTypeface(null, Typeface.NORMAL)
                holder.ivPicture.colorFilter = null
            }

            // Alpha and listener are set in both branches for recycled holders; only the picture,
            // not the whole row, reacts to clicks.
            if (item.disabled) {
                holder.root.alpha = ALPHA_DISABLED_ITEM
                holder.ivPicture.setOnClickListener {
                    Toast.makeText(
                        holder.root.context,
                        holder.root.context.getString(R.string.text_separator_disabled_by_filter),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            } else {
                holder.root.alpha = 1f
                holder.ivPicture.setOnClickListener {
                    clickListener.onViewClicked(holder.itemView, item, position)
                }
            }
        }
    }

    /**
     * An empty list is ignored and the previous teachers stay. sortedBy is stable, so input
     * disabled flags [true, false, true] become [false, true, true], with the two disabled
     * teachers in their original order.
     */
    fun setData(data: List<FilterCategoryTeacher>) {
        if (data.isNotEmpty()) {
            val sortedData = data.sortedBy { item -> item.disabled }

            // Data counts as new if the size differs, any position's id or disabled flag differs,
            // or the lists are unequal; otherwise nothing is reset or redrawn.
            val hasNewData = sortedData.size != this@TeacherAdapter.data.size
                    || sortedData.zip(this@TeacherAdapter.data).any { (old, new) ->
                old.id != new.id
                        || old.disabled != new.disabled
            } || sortedData != this@TeacherAdapter.data

            // Replacing the shown list also drops any active name filter.
            if (hasNewData) {
                this@TeacherAdapter.data.clear()
                this@TeacherAdapter.data.addAll(sortedData)
                
                this@TeacherAdapter.originalData.clear()
                this@TeacherAdapter.originalData.addAll(sortedData)

                notifyDataSetChanged()
            }
        }
    }

    private fun adjustColorAlpha(color: Int, factor: Float): Int {
        val alpha = (Color.alpha(color) * factor).roundToInt()
        val red: Int = Color.red(color)
        val green: Int = Color.green(color)
        val blue: Int = Color.blue(color)
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * Matches case-insensitively on "firstname lastname", so a query may span the space; a blank
     * query restores every teacher. Returns the shown count, for example 0 when nothing matches.
     */
    fun filterData(substring: String): Int {
        data.clear()
        if (substring.isNotBlank()) {
            data.addAll(originalData.filter { item ->
                "${item.firstname} ${item.lastname}".contains(substring, true)
            })
        } else {
            data.addAll(originalData)
        }
        notifyDataSetChanged()
        return this.data.size
    }

    fun isItemSelected(id: Int): Boolean {
        return selectedItems.contains(id)
    }

    fun clearSelection() {
        selectedItems.clear()
        notifyDataSetChanged()
    }

    fun selectItem(id: Int) {
        if (!selectedItems.contains(id)) {
            selectedItems.add(id)
            notifyDataSetChanged()
        }
    }

    /**
     * Replaces the whole selection; an empty list goes through clearSelection, which redraws.
     */
    fun selectItems(ids: List<Int>) {
        if (selectedItems.isNotEmpty()) {
            selectedItems.clear()
        }
        if (ids.isNotEmpty()) {
            selectedItems.addAll(ids)
            notifyDataSetChanged()
        } else {
            clearSelection()
        }
    }

    fun deselectItem(id: Int) {
        // remove returns false for an unknown id, which skips the redraw.
        if (selectedItems.remove(id)) {
            notifyDataSetChanged()
        }
    }

    /**
     * Receives the clicked row view, its teacher and its index in the shown, possibly filtered,
     * list at bind time.
     */
    interface OnItemClickListener {
        fun onViewClicked(view: View, item: FilterCategoryTeacher, position: Int)
    }
}
