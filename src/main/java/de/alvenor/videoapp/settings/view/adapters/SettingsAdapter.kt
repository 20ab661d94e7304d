/*
 * Shows a flat, possibly null list of settings entries in a RecyclerView, with one
 * view_settings_item row per entry, and passes row taps to the caller's OnClickListener. Each
 * position's entry is bound into its view holder, which keeps that entry so its click handler can
 * hand it back. A null list counts as zero rows.
 */
package de.alvenor.videoapp.settings.view.adapters

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import de.alvenor.videoapp.R
import de.alvenor.videoapp.settings.model.vos.SettingsVO

class SettingsAdapter(
    private val settings: List<SettingsVO>?, private val clickListener: OnClickListener,
) : RecyclerView.Adapter<ViewHolder>() {

    interface OnClickListener {
        fun onClickSettingsItem(settingsVO: SettingsVO)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return SettingsItemViewHolder(
            LayoutInflater.from(viewGroup.context).inflate(R.layout.view_settings_item,
                viewGroup,
                false), clickListener)
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val vo = settings?.get(position)
        if (vo != null) {
            (viewHolder as? SettingsItemViewHolder)?.setData(vo)
        }
    }

    override fun getItemCount() = settings?.size ?: 0

    open class SettingsItemViewHolder(itemView: View, clickListener: OnClickListener) :
        ViewHolder(itemView) {

        /**
         * Set by setData and read by the click handler in init, so a row must be bound before it
         * can be tapped without failing on this lateinit read.
         */
        lateinit var settingsVO: SettingsVO

        init {
            itemView.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                clickListener.onClickSettingsItem(settingsVO)
            }
        }

        open fun setData(settingsVO: SettingsVO) {
            this.settingsVO = settingsVO
            // The string resource wins when present; otherwise the entry's plain title field is
            // shown.
            val title = settingsVO.titleStringResource?.let {
                itemView.context.getString(it)
            }
            itemView.findViewById<TextView>(R.id.titleLabel).text = title ?: settingsVO.title
        }
    }
}
