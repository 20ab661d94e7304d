/*
 * A parcelable value object for one settings entry, holding an id, a resource or plain-text title,
 * two flags and an optional nested list of child entries. writeToParcel flattens the entry and its
 * children into a Parcel in a fixed field order. The nested Creator reads them back in that same
 * order. The companion CREATOR is the instance used to read each child entry.
 */
package de.alvenor.videoapp.settings.model.vos

import android.os.Parcel
import android.os.Parcelable

/**
 * Vo for settings, which can include subSettings.
 */
data class SettingsVO(
    val id: String? = null, // identifier of the setting
    val titleStringResource: Int? = null, // local app title
    val isDebugSetting: Boolean = false, // used to differentiate between normal and debug settings
    val isOnlyButton: Boolean = false, // does this setting represent just a buttonNeutral, instead of a title + button
    val subsettingVOs: ArrayList<SettingsVO>? = null,
    val title: String? = null // plain text title
) : Parcelable {

    /**
     * The field order here must match createFromParcel exactly. Nullable strings go through
     * writeString directly, while the nullable Int and list get a 0/1 presence flag first: a null
     * titleStringResource writes just 0, and a value of 7 writes 1 then 7.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        // nullable values are prefixed with a presence flag
        if (titleStringResource == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(titleStringResource)
        }
        out.writeInt(if (isDebugSetting) 1 else 0)
        out.writeInt(if (isOnlyButton) 1 else 0)
        if (subsettingVOs == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(subsettingVOs.size)
            // Each child writes itself inline, so the list becomes a size followed by that many
            // complete nested records, repeated to any depth.
            for (vo in subsettingVOs) {
                vo.writeToParcel(out, flags)
            }
        }
        out.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<SettingsVO> {
        override fun createFromParcel(parcel: Parcel): SettingsVO {
            val id = parcel.readString()
            // The flag is read first, and only a nonzero flag consumes the next int as the
            // resource, keeping the read position aligned with the write.
            val titleStringResource = if (parcel.readInt() == 0) null else parcel.readInt()
            val isDebugSetting = parcel.readInt() != 0
            val isOnlyButton = parcel.readInt() != 0
            val subsettingVOs = if (parcel.readInt() == 0) {
                null
            } else {
                val size = parcel.readInt()
                val list = ArrayList<SettingsVO>(size)
                for (i in 0 until size) {
                    // Children are read through the shared CREATOR in the order they were written.
                    // A stored size of 0 yields an empty list, not null.
                    list.add(CREATOR.createFromParcel(parcel))
                }
                list
            }
            val title = parcel.readString()
            return SettingsVO(id, titleStringResource, isDebugSetting, isOnlyButton, subsettingVOs, title)
        }

        override fun newArray(size: Int): Array<SettingsVO?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SettingsVO> = Creator()
    }
}
