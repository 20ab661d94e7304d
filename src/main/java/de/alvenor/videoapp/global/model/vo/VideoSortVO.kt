package de.alvenor.videoapp.global.model.vo

import android.os.Parcel
import android.os.Parcelable
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import java.util.Locale

class VideoSortVO(
    var sortType: SortBy? = null,
    var titleRes: Int? = null
) : Parcelable {
    /**
     * The screens whose sort menus list their own choice of orders.
     */
    enum class ListType {
        Videos,
        Programmes,
        FiltersAndSearch,
        Favorites,
        UserListDetails
    }

    /**
     * key is the value the search API takes as sort_by; labelResId names the order in menus.
     */
    enum class SortBy(val key: String, val labelResId: Int) {
        Newest("newest", R.string.video_list_sort_newest),
        RatedDescending("rating", R.string.video_list_sort_rating),
        DurationAscending("duration_asc", R.string.video_list_sort_length_asc),
        DurationDescending("duration_desc", R.string.video_list_sort_length_desc),
        EffortAscending("effort_asc", R.string.video_list_sort_effort_asc),
        EffortDescending("effort_desc", R.string.video_list_sort_effort_desc),
        ServerDelivered("server_delivered", R.string.video_list_sort_added_at);

        /**
         * Enum constants are singletons, so this value is shared by every holder of the same
         * constant.
         */
        var serverDeliveredType: FirestoreCategoryVO.Type? = null

        companion object {
            /**
             * The orders a list of the given type offers. Programmes have no rating; only a
             * user's own list keeps the order in which its items were added. The labels are
             * resources, so every locale gets the same orders.
             */
            fun getValuesForLocaleAndListType(locale: Locale, listType: ListType): List<SortBy> {
                val byDurationAndEffort = listOf(DurationAscending, DurationDescending, EffortAscending, EffortDescending)
                return when (listType) {
                    ListType.Programmes -> listOf(Newest) + byDurationAndEffort
                    ListType.Videos, ListType.FiltersAndSearch, ListType.Favorites ->
                        listOf(Newest, RatedDescending) + byDurationAndEffort
                    ListType.UserListDetails -> listOf(ServerDelivered, Newest, RatedDescending) + byDurationAndEffort
                }
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The 1/0 flag written before the name lets a null sortType be read back. createFromParcel
        // must read the fields in this exact order.
        sortType?.let {
            parcel.writeInt(1)
            parcel.writeString(it.name)
        } ?: parcel.writeInt(0)
        parcel.writeValue(titleRes)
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
                    if (parcel.readInt() == 0) null else SortBy.valueOf(parcel.readString()!!),
                    parcel.readValue(Int::class.java.classLoader) as Int?
                )
            }

            override fun newArray(size: Int): Array<VideoSortVO?> {
                return arrayOfNulls(size)
            }
        }
    }
}
