/*
 * Backs a bottom-sheet list of download versions: each row shows a version's title, and tapping it
 * gives haptic feedback and hands the bound DownloadVersionVO to the OnClickListener. Each holder
 * wires its click handler once when created, while binding only swaps the value it holds, and that
 * value's setter refreshes the row text. A null list yields an empty sheet.
 */
package de.alvenor.videoapp.video.adapters

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.DownloadVersionVO

@Deprecated("this is to be removed")
class VideoDownVersionBottomSheetAdapter(private val videoVersionVOs: ArrayList<DownloadVersionVO>?, private val clickListener: OnClickListener) : RecyclerView.Adapter<VideoDownVersionBottomSheetAdapter.VideoVersionItemViewHolder>() {

    class VideoVersionItemViewHolder(itemView: View, clickListener: OnClickListener) : RecyclerView.ViewHolder(itemView), DataHolder {

        override var downloadVersionVO: DownloadVersionVO? = null
            set(value) {
                field = value
                itemView.findViewById<TextView>(R.id.text_id).text = downloadVersionVO?.title
            }

        init {

            itemView.findViewById<TextView>(R.id.text_id).setOnClickListener { view ->
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                // The value is read when the tap happens, not when the listener was attached, so a
                // recycled holder reports its current item, and a holder with no value ignores
                // taps.
                downloadVersionVO?.let { clickListener.onItemClick(it) }
            }
        }
    }

    interface OnClickListener {

        fun onItemClick(downloadVersionVO: DownloadVersionVO)
    }

    interface DataHolder {

        var downloadVersionVO: DownloadVersionVO?
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VideoVersionItemViewHolder {

        // inflate ui view from xml
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.download_bottom_sheet_list_item, viewGroup, false)
        return VideoVersionItemViewHolder(view, clickListener)
    }

    override fun onBindViewHolder(holder: VideoVersionItemViewHolder, position: Int) {

        // RecyclerView only asks for positions below getItemCount, so a null list, which reports
        // zero rows, is never indexed here.
        holder.downloadVersionVO = videoVersionVOs?.get(position)
    }

    override fun getItemCount(): Int {

        return videoVersionVOs?.size ?: 0
    }
}
