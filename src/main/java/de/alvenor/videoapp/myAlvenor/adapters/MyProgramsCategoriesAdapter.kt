/*
 * Shows one row per category with its name, programme count text and icon, and reports taps on a
 * row to the click listener. Each position is given its own view type, which is how
 * onCreateViewHolder finds the right category. The category a holder reports on click is fixed
 * when the holder is created, not when it is bound. onBindViewHolder only refreshes the text and
 * the icon.
 */
package de.alvenor.videoapp.myAlvenor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.myAlvenor.models.MyProgrammeDataView
import de.alvenor.videoapp.myAlvenor.vos.MyProgramsCategoryVO
import de.alvenor.videoapp.videoList.adapters.YeBaseAdapter

class MyProgramsCategoriesAdapter(
    private val categories: List<MyProgrammeDataView>,
    private val clickListener: OnClickListener
) : YeBaseAdapter<MyProgramsCategoriesAdapter.Holder>() {

    interface OnClickListener {
        fun onClickCategoryItem(myProgramsCategoryVO: MyProgramsCategoryVO)
    }

    /**
     * The category passed in here is captured by the click handler for the whole life of the
     * holder, so rebinding the holder never changes what a tap reports.
     */
    class Holder(
        val root: View,
        val clickListener: OnClickListener,
        categoryVO: MyProgramsCategoryVO
    ) : RecyclerView.ViewHolder(root) {

        private val rootCardView: View = itemView.findViewById(R.id.cv_root)
        val nameTextView: TextView = itemView.findViewById(R.id.tv_title)
        val iconImageView: ImageView = itemView.findViewById(R.id.iv_icon)
        val subtitleTextView: TextView = itemView.findViewById(R.id.tv_subtitle)

        init {
            rootCardView.setOnClickListener {
                clickListener.onClickCategoryItem(categoryVO)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyProgramsCategoriesAdapter.Holder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.layout_my_ye_lists_item, viewGroup, false)

        // viewType equals the adapter position (see getItemViewType), so categories[viewType] is
        // the category shown at that row.
        return Holder(
            view,
            clickListener,
            categories[viewType].categoryVO
        )
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val data = categories[position]
        holder.nameTextView.text = data.name
        holder.subtitleTextView.text = data.programmeCountText
        holder.iconImageView.setImageResource(data.imageResourceId)
    }

    /**
     * Every row gets a distinct view type, so a holder created for position 3 is only reused for
     * position 3 and its captured category stays in step with the row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
