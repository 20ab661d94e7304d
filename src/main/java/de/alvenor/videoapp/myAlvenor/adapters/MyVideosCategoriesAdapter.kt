/*
 * Shows MyVideosDataView entries as tappable cards in a RecyclerView and reports a tapped card as
 * its FirestoreCategoryVO. Because getItemViewType returns the position, onCreateViewHolder can
 * use viewType as an index and attach the category to its Holder once, at creation.
 * onBindViewHolder then fills in the title, subtitle and icon on every bind.
 */
package de.alvenor.videoapp.myAlvenor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.myAlvenor.models.MyVideosDataView
import de.alvenor.videoapp.videoList.adapters.YeBaseAdapter

class MyVideosCategoriesAdapter(private var categories: List<MyVideosDataView>, val clickListener: OnClickListener): YeBaseAdapter<MyVideosCategoriesAdapter.Holder>() {
    
    interface OnClickListener {
        fun onClickCategoryItem(categoryVO: FirestoreCategoryVO)
    }
    
    override fun getItemCount(): Int {
        return categories.size
    }
    
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_my_ye_lists_item, viewGroup, false)
        // each position has its own view type, so viewType is the item index
        return Holder(itemView,
                      clickListener,
                      categories[viewType].categoryVO)
    }
    
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = categories[position]
        
        // A non-null nameStringResource is resolved through the view's context. When it is null,
        // the plain name is used instead.
        holder.nameTextView.text = category.categoryVO.nameStringResource?.let {
            holder.nameTextView.context.getString(it)
        } ?: category.name
        holder.subtitleTextView.text = category.videosCountText
        holder.iconImageView.setImageResource(category.imageResourceId)
    }
    
    /**
     * The recycled view pool is keyed by view type, so a holder is reused only at its own
     * position. The click wiring depends on this: with a shared view type, a holder could report
     * another row's category.
     */
    override fun getItemViewType(position: Int) = position
    
    class Holder(val root: View,
                 val clickListener: OnClickListener,
                 categoryVO: FirestoreCategoryVO): RecyclerView.ViewHolder(root) {
        
        private val rootCardView: View = itemView.findViewById(R.id.cv_root)
        val nameTextView: TextView = itemView.findViewById(R.id.tv_title)
        val iconImageView: ImageView = itemView.findViewById(R.id.iv_icon)
        val subtitleTextView: TextView = itemView.findViewById(R.id.tv_subtitle)
        
        init {
            // The listener captures the category given at construction, so rebinding never changes
            // which category a tap reports.
            rootCardView.setOnClickListener { clickListener.onClickCategoryItem(categoryVO = categoryVO) }
        }
    }
}
