/*
 * Shows the user's lists behind two fixed tiles: position 0 is the favourites tile with its video
 * count, position 1 is an add-list tile, and each later position shows data[position - 2]. setData
 * stores the favourites count and the lists, then redraws everything. onBindViewHolder fills one
 * shared row layout and toggles which of its views are visible, since every position uses the same
 * holder type. Clicks go to OnItemClickListener with a null item for the two fixed tiles.
 */
package de.alvenor.videoapp.userLists.views.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.loadImage
import de.alvenor.videoapp.global.extensions.setVisibleByInvisible
import de.alvenor.videoapp.userLists.data.dataModel.UserList
import de.alvenor.videoapp.videoList.adapters.YeBaseAdapter

class UserListsAdapter(val clickListener: OnItemClickListener) : YeBaseAdapter<UserListsAdapter.Holder>() {

    private val data: MutableList<UserList> = mutableListOf()
    private var favouriteCount = 0

    /**
     * The count is always stored, but an empty list keeps the previous lists; notifyDataSetChanged
     * runs either way, so a new count alone still redraws the favourites tile.
     */
    fun setData(favoritesAmount: Int, userLists: List<UserList>) {
        this.favouriteCount = favoritesAmount
        if (userLists.isNotEmpty()) {
            this.data.clear()
            this.data.addAll(userLists)
        }
        notifyDataSetChanged()
    }

    /**
     * The two fixed tiles come before the lists, so three lists give five rows.
     */
    override fun getItemCount() = data.size + 1 + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_user_lists_item, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val context = holder.root.context

        val isFavRow = position == 0
        val isAddRow = position == 1
        // Always false, so the subtitle's visibility below depends only on whether this is a list
        // row.
        val isSubtitleHidden = false

        when (position) {
            0 -> {
                holder.tvFavSubTitle.text = String.format(context.getString(R.string.text_number_videos), favouriteCount)

                // Listeners are replaced on every bind so a recycled holder never keeps the
                // listener from its earlier position.
                holder.cvContainer.setOnClickListener {
                    clickListener.onViewClicked(null /*favorites*/, position)
                }
            }

            1 -> {
                holder.cvContainer.setOnClickListener {
                    clickListener.onViewClicked(null /*add list tile*/, position)
                }
            }

            else -> {
                // Subtracts the two fixed tiles, so position 2 maps to data[0] and position 4 to
                // data[2].
                val userList = data[position - 2]
                with(holder) {
                    tvUserListTitle.text = userList.title
                    tvUserListSubTitle.text = String.format(context.getString(R.string.text_number_videos), userList.numberOfItems)
                    ivUserListThumbnail.loadImage(userList.imageUrl, placeholder)

                    cvContainer.setOnClickListener {
                        clickListener.onViewClicked(userList, position)
                    }
                }
            }
        }

        // Every visibility flag is set for every position, because a recycled holder may still
        // show the views of a different row kind.
        holder.ivFavoriteThumbnail.setVisibleByInvisible(isFavRow)
        holder.tvFavTitle.setVisibleByInvisible(isFavRow)
        holder.tvFavSubTitle.setVisibleByInvisible(isFavRow)

        holder.ivAddListPlaceholder.setVisibleByInvisible(isAddRow)

        holder.ivUserListThumbnail.setVisibleByInvisible(!isFavRow && !isAddRow)
        holder.viewBackground.setVisibleByInvisible(!isFavRow && !isAddRow)
        holder.tvUserListTitle.setVisibleByInvisible(!isFavRow && !isAddRow)
        holder.tvUserListSubTitle.setVisibleByInvisible(!isFavRow && !isAddRow || isSubtitleHidden)
    }


    interface OnItemClickListener {
        /**
         * This will be null if fav row which is always first or
         * add-list icon/tile
         */
        fun onViewClicked(item: UserList?, position: Int)
    }

    class Holder(val root: View) : RecyclerView.ViewHolder(root) {
        val cvContainer: View = itemView.findViewById(R.id.cv_root)

        val ivFavoriteThumbnail: ImageView = itemView.findViewById(R.id.iv_favorite)
        val ivUserListThumbnail: ImageView = itemView.findViewById(R.id.iv_user_lists_image)
        val ivAddListPlaceholder: ImageView = itemView.findViewById(R.id.iv_is_add)

        val tvFavTitle: TextView = itemView.findViewById(R.id.tv_favorite_title)
        val tvFavSubTitle: TextView = itemView.findViewById(R.id.tv_favorite_subtitle)

        val tvUserListTitle: TextView = itemView.findViewById(R.id.tv_user_lists_title)
        val tvUserListSubTitle: TextView = itemView.findViewById(R.id.tv_user_lists_subtitle)

        val viewBackground: View = itemView.findViewById(R.id.view_content_background)

        /**
         * Loaded once per holder and passed to loadImage for the list thumbnails.
         */
        val placeholder = AppCompatResources.getDrawable(root.context, R.drawable.ic_user_list_item_placeholder)
    }
}
