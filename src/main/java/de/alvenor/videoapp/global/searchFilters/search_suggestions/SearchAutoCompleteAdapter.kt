package de.alvenor.videoapp.global.searchFilters.search_suggestions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

/**
 * Lists video titles and adds one blank trailing row whenever the data is non-empty. setData
 * replaces the whole list and refreshes every row. Clicks on a real row pass the row view, the
 * video and its bound position to clickListener.
 */
class SearchAutoCompleteAdapter(val clickListener: OnItemClickListener) :
    RecyclerView.Adapter<SearchAutoCompleteAdapter.Holder>() {

    private val data = mutableListOf<FirestoreVideoVO>()

    class Holder(val root: View) : RecyclerView.ViewHolder(root) {
        val text: TextView = itemView.findViewById(R.id.text)
        val icon: ImageView = itemView.findViewById(R.id.icon)
    }

    fun setData(data: List<FirestoreVideoVO>) {
        this.data.clear()
        this.data.addAll(data)

        this.notifyDataSetChanged()
    }

    // one extra item is appended after the data
    override fun getItemCount(): Int {
        // Three videos give four rows, and an empty list gives zero rows, not one.
        return if(isEmpty()) 0 else data.size + 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_adapter_auto_complete_item, parent, false)

        return Holder(view)
    }

    private fun isEmpty(): Boolean {
        return data.isEmpty()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

        if(isEmpty()) return

        // The trailing row hides both views and clears the click listener, because a recycled
        // holder may still carry a previous video's listener.
        if(position == data.size) {
            holder.text.visibility = View.GONE
            holder.icon.visibility = View.GONE
            holder.root.setOnClickListener(null)

            return
        }

        val video = data[position]

        // The icon shows only when videoId is 0. Both branches set it because recycled holders
        // keep their earlier visibility.
        if(video.videoId == 0) {
            holder.icon.visibility = View.VISIBLE
        } else {
            holder.icon.visibility = View.GONE
        }

        // This restores the visibility that the trailing row may have set to GONE.
        holder.text.visibility = View.VISIBLE
        holder.text.text = video.title

        holder.root.setOnClickListener {
            // The position is captured at bind time and is not refreshed if the list changes
            // without a rebind.
            clickListener.onSearchItemClicked(holder.itemView, video, position)
        }
    }


    interface OnItemClickListener {

        fun onSearchItemClicked(view: View, item: FirestoreVideoVO, position: Int)
    }

}
