/*
 * Backs a bottom-sheet list of video versions, labelling each row only by whether that version has
 * music; tapping a row gives haptic feedback and passes the bound VideoVersionVO to the
 * OnClickListener. The click handler is attached once per holder at creation, and each bind
 * replaces the held value, whose setter relabels the row. A null list produces no rows.
 */
package de.alvenor.videoapp.video.adapters

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.VideoVersionVO

@Deprecated("this is to be removed")
class VideoVersionBottomSheetAdapter(private val videoVersionVOs: ArrayList<VideoVersionVO>?, private val clickListener: OnClickListener) : RecyclerView.Adapter<VideoVersionBottomSheetAdapter.VideoVersionItemViewHolder>() {

    class VideoVersionItemViewHolder(itemView: View, clickListener: OnClickListener) : RecyclerView.ViewHolder(itemView), DataHolder {

        override var videoVersionVO: VideoVersionVO? = null
            set(value) {
                field = value
                // Only withMusic equal to true picks text_with_music; false, or a null value,
                // falls back to text_without_music.
                itemView.findViewById<TextView>(R.id.text_id).text = itemView.context.getString(if (videoVersionVO?.withMusic == true) R.string.text_with_music else R.string.text_without_music)
            }

        init {

            itemView.findViewById<TextView>(R.id.text_id).setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                // Reads the value bound at tap time, so a recycled holder reports its current
                // version and a holder with no value does nothing.
                videoVersionVO?.let { clickListener.onItemClick(it) }
            }
        }
    }

    interface OnClickListener {

        fun onItemClick(videoVersionVO: VideoVersionVO)
    }

    interface DataHolder {

        var videoVersionVO: VideoVersionVO?
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VideoVersionItemViewHolder {

        // inflate ui view from xml
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.download_bottom_sheet_list_item, viewGroup, false)
        return VideoVersionItemViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(holder: VideoVersionItemViewHolder, position: Int) {

        holder.videoVersionVO = videoVersionVOs?.get(position)
    }

    override fun getItemCount(): Int {

        return videoVersionVOs?.size ?: 0
    }
}
