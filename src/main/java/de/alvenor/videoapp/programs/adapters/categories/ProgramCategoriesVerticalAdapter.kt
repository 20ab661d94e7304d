/*
 * Feeds program focus cards into a vertical RecyclerView, inflating one card per item inside a
 * blurred holder. Binding assigns the item to the DataHolder property, whose setter fills the
 * title and image views. Taps reach OnClickListener with the item bound at that moment. Unlike the
 * horizontal variant, it keeps whatever layout params the inflater gave each card.
 */
package de.alvenor.videoapp.programs.adapters.categories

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
import de.alvenor.videoapp.global.views.viewholders.BlurredViewHolder
import de.alvenor.videoapp.programs.vos.ProgramFocusVO

import eightbitlab.com.blurview.BlurView

class ProgramCategoriesVerticalAdapter(
    context: Context,
    categories: List<ProgramFocusVO>,
    private val clickListener: OnClickListener
) :
    ACategoriesAdapter<ProgramFocusVO>(context, categories) {

    /**
     * No shared layout params are applied here, so each card keeps the params inflated from its
     * XML against the parent.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VerticalCategoryItemViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val itemView: View = inflater.inflate(
            R.layout.view_vertical_list_category_item,
            viewGroup, false
        )
        return VerticalCategoryItemViewHolder(itemView, viewGroup, clickListener);
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The safe cast lets a holder without DataHolder pass through unbound instead of throwing.
        val programCategoryViewHolder = viewHolder as? DataHolder
        programCategoryViewHolder?.programmFocusVO = dataItems[position]
    }

    class VerticalCategoryItemViewHolder(itemView: View, viewGroup: ViewGroup, clickListener: OnClickListener) :
        BlurredViewHolder(itemView, itemView.findViewById<BlurView>(R.id.blurView), viewGroup), DataHolder {
        override var programmFocusVO: ProgramFocusVO? = null
            set(value) {
                // Stored before the view updates because they read the property again. A null
                // value blanks the title and sends a null URL to the image loader.
                field = value
                itemView.findViewById<TextView>(R.id.textView).text = programmFocusVO?.title
                itemView.findViewById<ImageView>(R.id.videoImage).loadRectImage(
                    programmFocusVO?.imageURL,
                    missedImagePlaceholder = R.drawable.ic_user_list_item_placeholder,
                    errorPlaceholder = R.drawable.ic_user_list_item_placeholder
                )
            }

        init {
            itemView.setOnClickListener {
                // Feedback is given on every tap. The listener fires only when an item is bound,
                // and because the item is read at tap time, a reused holder reports the item it
                // currently shows.
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                programmFocusVO?.let { programCategoryVO -> clickListener.onClickCategoryItem(programCategoryVO) }
            }
        }
    }

    interface DataHolder {
        var programmFocusVO: ProgramFocusVO?
    }

    interface OnClickListener {
        fun onClickCategoryItem(programFocusVO: ProgramFocusVO)
    }
}
