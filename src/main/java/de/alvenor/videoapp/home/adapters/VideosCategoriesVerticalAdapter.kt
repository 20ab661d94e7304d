/*
 * RecyclerView adapter that shows categories in a vertical list with blurred item backgrounds.
 * onCreateViewHolder inflates the item layout into a VerticalCategoryItemViewHolder.
 * onBindViewHolder assigns the category at that position, and the holder's setter writes the name
 * and loads the image with Picasso. Clicking an item gives haptic feedback and passes the bound
 * category to the OnClickListener.
 */
package de.alvenor.videoapp.home.adapters

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.adapters.ACategoriesAdapter
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.views.viewholders.BlurredViewHolder

class VideosCategoriesVerticalAdapter(
	context: Context, categories: List<FirestoreCategoryVO>,
	private val clickListener: OnClickListener
) :
	ACategoriesAdapter<FirestoreCategoryVO>(context, categories) {

	interface OnClickListener {
		fun onClickCategoryItem(categoryVO: FirestoreCategoryVO)
	}

	interface DataHolder {
		var categoryVO: FirestoreCategoryVO?
	}

	/**
	 * The item layout must contain a view with the ID blurView, because the superclass constructor
	 * receives it.
	 */
	class VerticalCategoryItemViewHolder(itemView: View, viewGroup: ViewGroup, clickListener: OnClickListener) :
		BlurredViewHolder(itemView, itemView.findViewById(R.id.blurView), viewGroup), DataHolder {

		init {
			itemView.setOnClickListener { view ->
				view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
				// Clicks that arrive before a category is bound are ignored, because categoryVO is
				// still null.
				categoryVO?.let { clickListener.onClickCategoryItem(it) }
			}
		}

		override var categoryVO: FirestoreCategoryVO? = null
			set(value) {
				field = value
				itemView.findViewById<TextView>(R.id.textView).text = value?.name
				// The !! throws if the placeholder drawable cannot be loaded.
				val placeholderDrawable =
					AppCompatResources.getDrawable(
						itemView.context,
						R.drawable.ic_placeholder_mein_ye
					)!!
				// The same drawable is shown while the image loads and when loading fails.
				Picasso.get().load(value?.imageUrl).placeholder(placeholderDrawable)
					.error(placeholderDrawable).into(itemView.findViewById<ImageView>(R.id.videoImage))
			}
	}

	override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VerticalCategoryItemViewHolder {
		val view: View = LayoutInflater.from(viewGroup.context)
			.inflate(R.layout.view_vertical_list_category_item, viewGroup, false)
		return VerticalCategoryItemViewHolder(view, viewGroup, clickListener)
	}

	/**
	 * The safe cast leaves holders that do not implement DataHolder unbound.
	 */
	override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
		(viewHolder as? DataHolder)?.categoryVO = dataItems[position]
	}
}
