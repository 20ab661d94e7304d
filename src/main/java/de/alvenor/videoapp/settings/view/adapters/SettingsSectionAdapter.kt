/*
 * Lays out settings grouped into sections as one flat RecyclerView list, where each section has a
 * title row followed by one row per section item. getItemViewType, onBindViewHolder and
 * getItemCount all walk the sections with the same running offset, advancing by each section's
 * getTotalCount(). That maps a position to a section and a sub-index: 0 is the title and n is item
 * n-1. Title rows, plain item rows and debug rows with a checkbox each get their own holder. Item
 * taps and checkbox changes go back through OnClickListener.
 */
package de.alvenor.videoapp.settings.view.adapters

import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import de.alvenor.videoapp.R
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.model.vos.SettingsSectionVO
import de.alvenor.videoapp.settings.model.vos.SettingsVO

import org.koin.java.KoinJavaComponent.inject

class SettingsSectionAdapter(
    private val settings: List<SettingsSectionVO>, private val clickListener: OnClickListener,
) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Plain and debug rows report taps through onClickSettingsItem; debug rows also report
     * checkbox changes through onClickSettingsDebugItem.
     */
    interface OnClickListener {
        fun onClickSettingsItem(settingsVO: SettingsVO)
        fun onClickSettingsDebugItem(settingsVO: SettingsVO, isChecked: Boolean)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        // The view type comes from getItemViewType; any value other than the title or debug
        // constant gets a plain item holder.
        return when (viewType) {
            TYPE_SECTION_TITLE -> {
                SettingsSectionItemViewHolder(inflater.inflate(R.layout.view_settings_section_item,
                    viewGroup,
                    false))
            }
            TYPE_SECTION_ITEM_DEBUG -> {
                SettingsDebugItemViewHolder(inflater.inflate(R.layout.view_settings_debug_item,
                    viewGroup,
                    false), clickListener)
            }
            else -> {
                SettingsItemViewHolder(inflater.inflate(R.layout.view_settings_item,
                    viewGroup,
                    false), clickListener)
            }
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        var itemCount = 0
        settings.forEach { sectionVO ->
            if (position >= itemCount && position <= itemCount + sectionVO.sectionItems.size) {
                val subIndex = position - itemCount
                if (subIndex == 0) {
                    // set title here
                    (viewHolder as? SettingsSectionItemViewHolder)?.setData(sectionVO)
                    (viewHolder as? SettingsSectionItemViewHolder)?.setBorderView(position == 0)
                } else {
                    // we are an item view now
                    (viewHolder as? SettingsItemViewHolder)?.setData(sectionVO.sectionItems[subIndex - 1])
                    (viewHolder as? SettingsItemViewHolder)?.setBorderView(sectionVO.sectionItems.size == subIndex)
                }
            }
            // The offset must stay in step with getItemCount, which sums the same getTotalCount()
            // values.
            itemCount += sectionVO.getTotalCount()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // if we check through sections of settings we can get the viewType
        var itemCount = 0
        settings.forEach { sectionVO ->
            if (position >= itemCount && position <= itemCount + sectionVO.sectionItems.size) {
                val subIndex = position - itemCount
                if (subIndex == 0) {
                    return TYPE_SECTION_TITLE
                }
                return if (sectionVO.sectionItems[subIndex - 1].isDebugSetting) TYPE_SECTION_ITEM_DEBUG else TYPE_SECTION_ITEM
            }
            itemCount += sectionVO.getTotalCount()
        }
        // Reached when the position lies past every section's window.
        throw IndexOutOfBoundsException("invalid position")
    }

    override fun getItemCount(): Int {
        var itemCount = 0
        settings.forEach { sectionVO ->
            itemCount += sectionVO.getTotalCount()
        }
        return itemCount
    }

    /**
     * A settings section ViewHolder
     */
    class SettingsSectionItemViewHolder(itemView: View) : ViewHolder(itemView) {

        private lateinit var sectionVO: SettingsSectionVO

        fun setData(sectionVO: SettingsSectionVO) {
            val titleLabel = itemView.findViewById<TextView>(R.id.titleLabel)
            this.sectionVO = sectionVO
            val sectionTitle = itemView.context.getString(sectionVO.sectionTitleStringResource)
            titleLabel.text = sectionTitle
        }

        fun setBorderView(isFirstItem: Boolean) {
            itemView.findViewById<View>(R.id.view_thick_border)?.apply {
                visibility = if (isFirstItem) View.GONE else View.VISIBLE
            }
        }
    }

    open class SettingsItemViewHolder(itemView: View, clickListener: OnClickListener) :
        ViewHolder(itemView) {

        lateinit var settingsVO: SettingsVO

        init {
            itemView.setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                clickListener.onClickSettingsItem(settingsVO)
            }
        }

        open fun setData(settingsVO: SettingsVO) {
            val titleLabel = itemView.findViewById<TextView>(R.id.titleLabel)
            val arrowView = itemView.findViewById<ImageView>(R.id.arrowView)
            this.settingsVO = settingsVO
            // Unlike SettingsAdapter there is no fallback to a plain title, so the label gets null
            // text when no string resource is set.
            titleLabel.text =
                settingsVO.titleStringResource?.let { itemView.context.getString(it) }
            // arrowView may be absent from the inflated layout; findViewById then returns null and
            // this step is skipped.
            arrowView?.let {
                it.visibility = if (settingsVO.isOnlyButton) View.GONE else View.VISIBLE
            }
        }

        fun setBorderView(isLastItem: Boolean) {
            itemView.findViewById<View>(R.id.view_single_line_border)?.apply {
                visibility = if (isLastItem) View.GONE else View.VISIBLE
            }
        }
    }

    open class SettingsDebugItemViewHolder(
        itemView: View,
        clickListener: OnClickListener,
    ) :
        SettingsItemViewHolder(itemView, clickListener) {

        /**
         * Resolved lazily through Koin on its first use in setData.
         */
        private val mSettingsRepository: ISettingsRepository by inject(ISettingsRepository::class.java)

        init {
            // settingsVO is read when the box changes, so the callback reports the entry from the
            // most recent bind.
            itemView.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { buttonCompoundView, isChecked ->
                clickListener.onClickSettingsDebugItem(settingsVO, isChecked)
            }
        }

        override fun setData(settingsVO: SettingsVO) {
            // This call must come first because it sets settingsVO, which the checkbox listener
            // reads.
            super.setData(settingsVO)
            val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
            val isDebugNotificationId = mSettingsRepository.getNotificationsValueForKey(settingsVO.id, false)
            // Assigning isChecked runs the listener from init whenever the stored value differs
            // from the box's current state, so binding a recycled row can also call
            // onClickSettingsDebugItem.
            checkBox.isChecked = isDebugNotificationId
            checkBox.visibility = if (settingsVO.isOnlyButton) View.GONE else View.VISIBLE
        }
    }

    /**
     * View types returned by getItemViewType and matched in onCreateViewHolder.
     */
    companion object {
        const val TYPE_SECTION_TITLE = 0
        const val TYPE_SECTION_ITEM = 1
        const val TYPE_SECTION_ITEM_DEBUG = 2
    }
}
