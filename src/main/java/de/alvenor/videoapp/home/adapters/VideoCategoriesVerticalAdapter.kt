/*
 * Binds categories to vertical list rows: onCreateViewHolder inflates the row and attaches the
 * click listener, and onBindViewHolder passes each category to the holder through DataHolder,
 * whose setter redraws the localised name and image. getItemPositionOf maps a category id back to
 * its row.
 */
package de.alvenor.videoapp.home.adapters

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.adapters.ACategoriesAdapter
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.views.viewholders.BlurredViewHolder

import eightbitlab.com.blurview.BlurView

class VideoCategoriesVerticalAdapter(
    context: Context,
    categories: List<FirestoreCategoryVO>,
    private val clickListener: OnClickListener
): ACategoriesAdapter<FirestoreCategoryVO>(context, categories) {

    interface OnClickListener {
        fun onClickCategoryItem(categoryVO: FirestoreCategoryVO)
    }

    interface DataHolder {
        var categoryVO: FirestoreCategoryVO?
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VerticalCategoryItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.view_vertical_list_category_item, viewGroup, false)
        return VerticalCategoryItemViewHolder(view, viewGroup, clickListener)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? DataHolder)?.categoryVO = dataItems[position]
    }

    /**
     * Linear scan returning the first index whose ids contain targetId, treating null ids as empty
     * and returning -1 if none match; e.g. ids [a, b] at 0 and [c] at 1 give 1 for "c" and -1 for
     * "z".
     */
    fun getItemPositionOf(targetId: String): Int {
        for ((index, item) in dataItems.withIndex()) {
            if ((item.ids ?: listOf<String>()).contains(targetId)) {
                return index
            }
        }
        return -1
    }

    class VerticalCategoryItemViewHolder(itemView: View, viewGroup: ViewGroup, clickListener: OnClickListener)
        : BlurredViewHolder(itemView, itemView.findViewById<BlurView>(R.id.blurView), viewGroup), DataHolder {

        override var categoryVO: FirestoreCategoryVO? = null
            set(value) {
                field = value
                itemView.findViewById<TextView>(R.id.textView).text = categoryVO?.getLocalisedNameIfAny(itemView.context)
                itemView.findViewById<ImageView>(R.id.videoImage)?.loadRectImage(
                    categoryVO?.imageUrl,
                    R.drawable.ic_user_list_item_placeholder,
                    errorPlaceholder = R.drawable.ic_user_list_item_placeholder
                )
            }

        init {
            // Reading categoryVO at tap time reports the latest bound category; a row never bound
            // reports nothing.
            itemView.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                categoryVO?.let {
                    clickListener.onClickCategoryItem(it)
                }
            }
        }
    }
}
