package de.alvenor.videoapp.global.model.vo

import android.os.Parcel
import android.os.Parcelable
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO

class VideoSortVO(
    var sortType: SortTypes? = null,
    var title: String? = null
) : Parcelable {
    enum class SortTypes {
        Newest,
        RatedDescending,
        DurationAscending,
        DurationDescending,
        EffortAscending,
        EffortDescending,
        ServerDelivered;

        /**
         * Enum constants are singletons, so this value is shared by every holder of the same
         * constant.
         */
        var serverDeliveredType: FirestoreCategoryVO.Type? = null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The 1/0 flag written before the name lets a null sortType be read back. createFromParcel
        // must read the fields in this exact order.
        sortType?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name)
        } ?: parcel.writeInt(0)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<VideoSortVO> {
            override fun createFromParcel(parcel: Parcel): VideoSortVO {
                // valueOf throws for an unknown name, so renaming a constant breaks reading
                // parcels written under the old name.
                return VideoSortVO(
                    if (parcel.readInt() == 0) null else SortTypes.valueOf(parcel.readString()!!),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<VideoSortVO?> {
                return arrayOfNulls(size)
            }
        }
    }
}
