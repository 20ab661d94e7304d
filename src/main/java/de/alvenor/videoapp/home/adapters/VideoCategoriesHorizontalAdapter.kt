/*
 * Binds categories to horizontal list rows: onCreateViewHolder inflates the row layout, applies
 * the adapter's shared layout params and attaches the click listener, and onBindViewHolder hands
 * the category at that position to the holder through DataHolder. The holder's setter redraws name
 * and image, and a tap gives haptic feedback and reports the bound category.
 */
package de.alvenor.videoapp.home.adapters

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.adapters.ACategoriesAdapter
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.views.viewholders.BlurredViewHolder

import eightbitlab.com.blurview.BlurView

class VideoCategoriesHorizontalAdapter(
    context: Activity,
    categories: List<FirestoreCategoryVO>,
    private val clickListener: OnClickListener
): ACategoriesAdapter<FirestoreCategoryVO>(context, categories) {

    /**
     * Made once per adapter and assigned to every row, so all rows share this same LayoutParams
     * object.
     */
    private val layoutParams: ConstraintLayout.LayoutParams = getLayoutParamsForViewHolder(context)

    interface OnClickListener {
        fun onClickCategoryItem(categoryVO: FirestoreCategoryVO)
    }

    /**
     * Lets binding set data without knowing the concrete holder type; a holder lacking it is
     * skipped by the safe cast.
     */
    interface DataHolder {
        var categoryVO: FirestoreCategoryVO?
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HorizontalCategoryItemViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.view_horizontal_list_category_item, viewGroup, false)
        view.layoutParams = layoutParams
        return HorizontalCategoryItemViewHolder(view, viewGroup, clickListener)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as? DataHolder)?.categoryVO = dataItems[position]
    }

    class HorizontalCategoryItemViewHolder(itemView: View, viewGroup: ViewGroup, clickListener: OnClickListener)
        : BlurredViewHolder(itemView, itemView.findViewById<BlurView>(R.id.blurView), viewGroup), DataHolder {

        override var categoryVO: FirestoreCategoryVO? = null
            set(value) {
                field = value
                itemView.findViewById<TextView>(R.id.textView).text = categoryVO?.name
                itemView.findViewById<ImageView>(R.id.videoImage)?.loadRectImage(
                    categoryVO?.imageUrl,
                    R.drawable.ic_user_list_item_placeholder,
                    errorPlaceholder = R.drawable.ic_user_list_item_placeholder
                )
            }

        init {
            // categoryVO is read at tap time, so the latest bound category is reported and a row
            // never bound reports nothing.
            itemView.setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                categoryVO?.let {
                    clickListener.onClickCategoryItem(it)
                }
            }
        }
    }
}
