/*
 * Shows a fixed number of placeholder rows from one layout while real content loads. Binding does
 * nothing, so each row shows its inflated layout unchanged.
 */
package de.alvenor.videoapp.videoList.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R

class ShimmerAdapter(
    private val itemCount: Int = DEFAULT_ITEM_COUNT,
    @LayoutRes private val layoutRes: Int = R.layout.shimmer_item_layout
) : RecyclerView.Adapter<ShimmerViewHolder>() {

    companion object {
        /**
         * Eight placeholder rows when no count is given.
         */
        const val DEFAULT_ITEM_COUNT = 8
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShimmerViewHolder =
        ShimmerViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))

    override fun getItemCount(): Int = itemCount

    override fun onBindViewHolder(holder: ShimmerViewHolder, position: Int) {}
}
