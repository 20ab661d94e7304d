/*
 * Holder with no logic, used only for inflated shimmer rows.
 */
package de.alvenor.videoapp.videoList.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ShimmerViewHolder(view: View) : RecyclerView.ViewHolder(view)
