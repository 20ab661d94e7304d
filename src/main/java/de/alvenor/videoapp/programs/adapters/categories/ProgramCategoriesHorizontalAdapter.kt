/*
 * Feeds program focus cards into a horizontal RecyclerView, one inflated card per item, each
 * wrapped in a blurred holder. Every card receives the same layout params object. A bind goes
 * through the DataHolder property, whose setter pushes the title and image into the views. A tap
 * is forwarded to OnClickListener with whatever item is bound at that moment.
 */
package de.alvenor.videoapp.programs.adapters.categories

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
import de.alvenor.videoapp.global.views.viewholders.BlurredViewHolder
import de.alvenor.videoapp.programs.vos.ProgramFocusVO

import eightbitlab.com.blurview.BlurView

class ProgramCategoriesHorizontalAdapter(
    context: Activity,
    categories: List<ProgramFocusVO>,
    private val clickListener: OnClickListener
) :
    ACategoriesAdapter<ProgramFocusVO>(context, categories) {
    /**
     * Built once from the context when the adapter is created, then assigned to every inflated
     * card, so all cards share this one params instance.
     */
    private val layoutParams: ConstraintLayout.LayoutParams =
        getLayoutParamsForViewHolder(context)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HorizontalCategoryItemViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val itemView: View = inflater.inflate(
            R.layout.view_horizontal_list_category_item,
            viewGroup, false
        )
        // Overrides the params the inflater derived from the parent, so each card's size comes
        // from the shared value above.
        itemView.layoutParams = layoutParams
        return HorizontalCategoryItemViewHolder(itemView, viewGroup, clickListener);
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The safe cast yields null for a holder that does not implement DataHolder, and such a
        // holder is left unbound.
        val programCategoryViewHolder = viewHolder as? DataHolder
        programCategoryViewHolder?.programFocusVO = dataItems[position]
    }

    class HorizontalCategoryItemViewHolder(itemView: View, viewGroup: ViewGroup, clickListener: OnClickListener) :
        BlurredViewHolder(itemView, itemView.findViewById<BlurView>(R.id.blurView), viewGroup), DataHolder {
        override var programFocusVO: ProgramFocusVO? = null
            set(value) {
                // The value is stored first because the lines below read the property back.
                // Assigning null clears the title and passes a null URL to the image loader.
                field = value
                itemView.findViewById<TextView>(R.id.textView).text = programFocusVO?.title
                itemView.findViewById<ImageView>(R.id.videoImage).loadRectImage(
                    programFocusVO?.imageURL,
                    missedImagePlaceholder = R.drawable.ic_user_list_item_placeholder,
                    errorPlaceholder = R.drawable.ic_user_list_item_placeholder
                )
            }

        init {
            itemView.setOnClickListener {
                // Haptic feedback runs on every tap, even before anything is bound. The listener
                // only ever receives a non-null item, and because it is read at tap time, a
                // recycled card reports its current item.
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                programFocusVO?.let { programCategoryVO -> clickListener.onClickCategoryItem(programCategoryVO) }
            }
        }
    }

    interface DataHolder {
        var programFocusVO: ProgramFocusVO?
    }

    interface OnClickListener {
        fun onClickCategoryItem(programFocusVO: ProgramFocusVO)
    }
}
