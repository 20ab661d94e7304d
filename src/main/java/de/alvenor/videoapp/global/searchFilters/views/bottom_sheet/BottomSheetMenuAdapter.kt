/*
 * Renders each entry of a selection list as a row in one of two formats: a checkable row with a
 * title and checkbox, or an iconized row with a title and image. When a row is tapped, it closes
 * the owning dialog. The adapter hands each holder the label pair, the icon at the same index if
 * there is one, and the list size. The holder then picks the format and hides the last row's
 * separator. On a tap, it first reports the row position to the listener and then dismisses the
 * dialog.
 */
package de.alvenor.videoapp.global.searchFilters.views.bottom_sheet

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R

/**
 * Each item pairs a selected flag with its label. Icons, when given, are matched to items by
 * index, so a shorter icons list leaves the trailing items in the checkable format.
 */
class BottomSheetMenuAdapter(
    private val dialog: AppCompatDialog,
    private val clickListener: SelectionDialog.OnItemClickListener,
    private val items: List<Pair<Boolean, String>>,
    private val icons: List<Int>? = null
) :
    RecyclerView.Adapter<BottomSheetMenuAdapter.BottomSheetMenuViewHolder>() {

    /**
     * Holds the shared dialog and listener so that each row can notify the caller and close the
     * dialog without going back through the adapter.
     */
    class BottomSheetMenuViewHolder(
        private val dialog: AppCompatDialog,
        val clickListener: SelectionDialog.OnItemClickListener,
        val view: View
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Views are looked up again on every bind rather than cached. Every visibility and style
         * is set in both directions, because a recycled row may still carry the state of the item
         * it showed before.
         */
        fun bind(item: Pair<Boolean, String>, icon: Int?, itemCount: Int) {
            val isTextSelected = item.first
            val label = item.second

            // Views
            val styleSeparatorTop = view.findViewById<View>(R.id.style_separator_short)
            val cl_checkableContent = view.findViewById<ConstraintLayout>(R.id.cl_checkable_content)
            val cl_iconized_content = view.findViewById<ConstraintLayout>(R.id.cl_iconized_content)
            val tv_checkableTitle = view.findViewById<TextView>(R.id.bottom_menu_checkable_title)
            val tv_iconizedTitle = view.findViewById<TextView>(R.id.bottom_menu_iconized_title)
            val iv_icon = view.findViewById<ImageView>(R.id.iv_icon)

            setupLastItem(itemCount, styleSeparatorTop)
            if (isIconsShown(
                    icon = icon,
                    checkableContent = cl_checkableContent,
                    iconizedContent = cl_iconized_content
                )
            ) {

                // Content
                tv_iconizedTitle.text = label
                // The icon is non-null on this branch, since isIconsShown returned true for it.
                icon?.let { ico ->
                    iv_icon.setImageResource(ico)
                }

                // Listener
                view.setOnClickListener {
                    // The listener is told first and the dialog is closed right after, so the
                    // caller does not need to dismiss it.
                    clickListener.onViewClicked(view, layoutPosition)
                    dialog.dismiss()
                }
            } else {

                // Content
                tv_checkableTitle.text = label
                // The checkbox and title style come from the flag in the item pair, not from any
                // state kept by the holder.
                selectItem(isTextSelected)

                // Listener
                view.setOnClickListener {
                    // Shows the tapped row as selected just before the dialog closes; the other
                    // rows keep the state they were drawn with.
                    selectItem(true)
                    clickListener.onViewClicked(view, layoutPosition)
                    dialog.dismiss()
                }
            }
        }

        /**
         * Bottom menu items are shown in 2 different formats (checkable and iconized). Depending on having an icon
         * for the item, this fun shows the proper format
         *
         * @param icon from icons list
         * @param checkableContent content holder of the checkable format
         * @param iconizedContent content holder of the iconized format
         * @return [Boolean] true for showing icons of items or false otherwise
         */
        private fun isIconsShown(
            icon: Int?,
            checkableContent: ConstraintLayout,
            iconizedContent: ConstraintLayout,
        ): Boolean =
            if (icon == null) {
                checkableContent.visibility = View.VISIBLE
                // INVISIBLE rather than GONE keeps the hidden format in the layout pass, so the
                // row is measured with both formats in either case.
                iconizedContent.visibility = View.INVISIBLE
                false
            } else {
                checkableContent.visibility = View.INVISIBLE
                iconizedContent.visibility = View.VISIBLE
                true
            }

        /**
         * Last item of dialogs list has invisible separator
         *
         * @param listSize size of dialogs list
         * @param separator should be marked invisible
         */
        private fun setupLastItem(listSize: Int, separator: View) {
            // Compares the adapter position with the total count. For example, with three items
            // only the row at position 2 hides its separator.
            if (absoluteAdapterPosition == listSize - 1) {
                separator.visibility = View.INVISIBLE
            } else {
                separator.visibility = View.VISIBLE
            }
        }

        /**
         * This fun solely handles the style change of selected/unselected state
         *
         * @param isTextSelected defines if current item is selected
         */
        private fun selectItem(isTextSelected: Boolean) {
            val title = view.findViewById<TextView>(R.id.bottom_menu_checkable_title)
            val checkbox = view.findViewById<CheckBox>(R.id.cb_checkbox)
            // Selected rows get bold type and the teal color, and unselected rows go back to
            // normal weight and grey_gold. Both directions are needed because a recycled row can
            // change state.
            if (isTextSelected) {
                title.apply {
                    this.setTypeface(null, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.teal))
                }
                checkbox.isChecked = true
            } else {
                title.apply {
                    this.setTypeface(null, Typeface.NORMAL)
                    setTextColor(ContextCompat.getColor(context, R.color.grey_gold))
                }
                checkbox.isChecked = false
            }
        }

    }

    override fun getItemCount(): Int =
        items.size

    override fun onBindViewHolder(holder: BottomSheetMenuViewHolder, position: Int) {
        // getOrNull gives null instead of throwing when icons is shorter than items. For example,
        // with three items and two icons, position 2 gets null and shows the checkable format.
        holder.bind(
            item = items[position],
            icon = icons?.getOrNull(position),
            itemCount = itemCount
        )
    }

    /**
     * Every row inflates the same layout holding both formats; viewType is not used, so the format
     * is chosen at bind time.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BottomSheetMenuViewHolder =
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_bottom_sheet_menu,
            parent,
            false
        ).let { view ->
            BottomSheetMenuViewHolder(
                dialog = dialog,
                clickListener = clickListener,
                view = view
            )
        }


}
