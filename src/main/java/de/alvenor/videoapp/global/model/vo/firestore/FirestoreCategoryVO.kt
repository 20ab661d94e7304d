package de.alvenor.videoapp.global.model.vo.firestore

import android.content.Context
import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.IgnoreExtraProperties

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.getOrUseDefault
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.SearchFilterListItemVO
import de.alvenor.videoapp.global.model.vo.VideoSortVO

import org.koin.java.KoinJavaComponent.inject

@IgnoreExtraProperties
data class FirestoreCategoryVO(
    @JvmField var id: Int? = null,
    @JvmField var ids: ArrayList<Any>? = null,
    @JvmField var name: String? = null, // Server-side name
    @JvmField var imageUrl: String? = null,
    @JvmField var position: Int? = null,
    @JvmField var subcategories: ArrayList<FirestoreCategoryVO>? = null,
    @JvmField var isSubcategory: Boolean = false,

    // Categories can be filtered in the search page
    @JvmField var isFilterable: Boolean = false,

    @JvmField var type: Type? = null,
    @JvmField var parentCategoryType: Type? = null

) : Parcelable {


    enum class Type {

        AlveNorVideos, MyAlveNor, UserFavorites, UserDownloads, LatestVideos, RatedGood, Recommended, ServerDeliveredContent, Search;

        private val mCategoriesModel: ICategoriesModel by inject(ICategoriesModel::class.java)

        fun defaultSortStringResource(): Int {
            return when (this) {
                UserDownloads, UserFavorites -> R.string.video_list_sort_added_at
                LatestVideos -> R.string.video_list_sort_latest
                RatedGood -> R.string.video_list_sort_rated_good
                Recommended -> R.string.video_list_sort_proposed
                else -> R.string.video_list_sort_newest
            }
        }

        /**
         * Must list exactly the constants that get a specific label in defaultSortStringResource.
         */
        fun hasDefaultSort(): Boolean {
            return when (this) {
                UserDownloads, UserFavorites, LatestVideos, RatedGood, Recommended -> true
                else -> false
            }
        }

        val defaultSortType: VideoSortVO.SortBy get() {
            return if (this.hasDefaultSort()) {
                VideoSortVO.SortBy.ServerDelivered.apply {
                    // this@Type is the enum constant, not the sort object being configured.
                    this.setServerDeliveredType(this@Type)
                }
            } else VideoSortVO.SortBy.Newest
        }

        /**
         * Returns every filterable subcategory of AlveNorVideos, all preselected. The list is
         * empty when that category or its subcategories are missing.
         */
        val defaultCategoriesFilter: List<SearchFilterListItemVO> get() {
            val alveNorCategories = this.mCategoriesModel.getCategoryVoByType(AlveNorVideos)?.subcategories
            return arrayListOf<SearchFilterListItemVO>().apply {
                alveNorCategories?.let {
                    for (category in alveNorCategories) {
                        if (category.isFilterable) {
                            val item = SearchFilterListItemVO(category.name, category.id)
                            item.isSelected = true
                            add(item)
                        }
                    }
                }

            }
        }


    }


    /**
     * Declared outside the primary constructor, so it is not part of equals, hashCode or copy. It
     * is also not parceled, so it is null after a parcel round trip.
     */
    @JvmField var nameStringResource: Int? = null
    private val mCategoriesModel: ICategoriesModel by inject(ICategoriesModel::class.java)

    /**
     * Firestore returns whole numbers as Long, so they are narrowed with toInt. Values outside Int
     * range wrap. A missing or non-Long id or position leaves the field null.
     */
    constructor(doc: Map<String, Any?>) : this() {
        (doc["id"] as? Long)?.let { this.id = it.toInt() }
        this.ids = doc["ids"] as? ArrayList<Any>
        this.name = doc["name"] as? String
        this.imageUrl = doc.getOrUseDefault( "image_url", null) as? String
        (doc.getOrUseDefault( "position", null) as? Long)?.let { this.position = it.toInt() }
    }

    fun getCategoryVO(): FirestoreCategoryVO? {
        // A null id becomes the string "null" for the lookup.
        return this.mCategoriesModel.getCategoryVOWithId(this.id.toString())
    }

    /**
     * A missing context or unknown resource falls back to the server name, which may also be null.
     */
    fun getLocalisedNameIfAny(context: Context?): String? {
        var localisedName: String? = null
        if (this.nameStringResource != null) {
            try {
                context?.let { localisedName = it.getString(this.nameStringResource!!) }
            } catch (e: Resources.NotFoundException) {}
        }
        return localisedName ?: this.name
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match Creator.createFromParcel exactly. Each nullable field is written
     * as a 0/1 presence flag, followed by the value only when the flag is 1.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (id == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(id!!)
        }
        if (ids == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(ids!!.size)
            for (item in ids!!) dest.writeValue(item)
        }
        dest.writeString(this.name)
        dest.writeString(this.imageUrl)
        if (position == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(position!!)
        }
        if (subcategories == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(subcategories!!.size)
            // Children are written inline in this same layout and read back by recursing through
            // CREATOR, so nesting depth is unbounded.
            for (item in subcategories!!) item.writeToParcel(dest, flags)
        }
        dest.writeInt(if (isSubcategory) 1 else 0)
        dest.writeInt(if (isFilterable) 1 else 0)

        if (type == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Stored by enum constant name. Type.valueOf throws if the name no longer matches a
            // constant.
            dest.writeString(type!!.name)
        }
        if (parentCategoryType == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(parentCategoryType!!.name)
        }


    }

    class Creator : Parcelable.Creator<FirestoreCategoryVO> {
        override fun createFromParcel(inParcel: Parcel): FirestoreCategoryVO {
            return FirestoreCategoryVO().apply {
                // The first readInt is the presence flag. The second is read only when the flag is
                // nonzero.
                this.id = if(inParcel.readInt() == 0) null else inParcel.readInt()
                @Suppress("UNCHECKED_CAST")
                this.ids = if(inParcel.readInt() == 0) null else inParcel.readInt().let { size -> ArrayList<Any?>(size).apply { for(i in 0 until size) add(inParcel.readValue(FirestoreCategoryVO::class.java.classLoader)) } } as ArrayList<Any>
                this.name = inParcel.readString()
                this.imageUrl = inParcel.readString()
                this.position = if(inParcel.readInt() == 0) null else inParcel.readInt()
                this.subcategories = if(inParcel.readInt() == 0) null else inParcel.readInt().let { size -> ArrayList<FirestoreCategoryVO>(size).apply { for(i in 0 until size) add(CREATOR.createFromParcel(inParcel)) } }
                this.isSubcategory = inParcel.readInt() != 0
                this.isFilterable = inParcel.readInt() != 0

                this.type = if(inParcel.readInt() == 0) null else Type.valueOf(inParcel.readString()!!)
                this.parentCategoryType = if(inParcel.readInt() == 0) null else Type.valueOf(inParcel.readString()!!)

            }
        }

        override fun newArray(size: Int): Array<FirestoreCategoryVO?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FirestoreCategoryVO> = Creator()
    }
}
