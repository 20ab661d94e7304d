/*
 * Builds a program value object from a document map whose timestamps are Firebase Timestamp
 * values. Scalar fields are cast straight from their snake_case keys, and the banner map becomes
 * both raw image data and a resolved image tied to the program id and base URL. Each entry of the
 * units list becomes a ProgramUnitVO. While the units are built they are numbered, linked to their
 * neighbours, and their articles and recipes are gathered into program-wide lists. The remaining
 * methods derive display text and sort keys from the parsed data.
 */
package de.alvenor.videoapp.programs.vos

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.Timestamp

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.vo.MultiVersionImageDataVO
import de.alvenor.videoapp.global.model.vo.MultiVersionImageVO

class ProgramVO() : Parcelable {
    var id: Int? = null
    var ids: ArrayList<Any>? = null
    var backgroundColor: String? = null
    var banner: MultiVersionImageDataVO? = null
    var bannerImage: MultiVersionImageVO? = null
    var createdAt: Timestamp? = null
    var description: String? = null
    var foci: ArrayList<Int>? = null
    var imageWithTextURL: String? = null
    var imageURL: String? = null
    var level: ArrayList<Int>? = null
    var omFactor: Int? = null
    var primaryFocusName: String? = null
    var startDate: Timestamp? = null
    var styles: String? = null
    var teaserText: String? = null
    var textOnlyDescription: String? = null
    var title: String? = null
    var publishedAt: Timestamp? = null
    var units: ArrayList<ProgramUnitVO>? = null
    var articles: ArrayList<ArticleVO>? = null
    var recipes: ArrayList<ArticleVO>? = null

    /**
     * Whole-number fields arrive as Long and are narrowed with toInt. A missing key yields null,
     * while a value of another type under a key cast with plain as throws ClassCastException.
     */
    constructor(context: Context, doc: Map<String, Any>, baseUrl: String) : this() {
        this.id = (doc.get("id") as Long?)?.toInt()
        this.ids = (doc.get("ids") as? ArrayList<Any>)
        this.backgroundColor = (doc.get("background_color") as String?)
        (doc.get("banner") as Map<String, Any>?)?.let { _bannerMap ->
            banner = MultiVersionImageDataVO(_bannerMap).apply {
                // Runs after id is assigned, so the image is tied to this program's id; the
                // filename, extension and versions come from the MultiVersionImageDataVO just
                // parsed.
                this@ProgramVO.bannerImage = MultiVersionImageVO(
                    this.filename,
                    this.extension,
                    this.versions,
                    "program",
                    "banner",
                    this@ProgramVO.id.toString(),
                    baseUrl
                )
            }
        }
        this.createdAt = (doc.get("created_at") as Timestamp?)
        this.description = (doc.get("description") as String?)
        this.foci = (doc.get("foci") as ArrayList<Int>?)
        this.imageWithTextURL = (doc.get("image_with_text_url") as String?)
        this.imageURL = (doc.get("image_url") as String?)
        this.level = (doc.get("level") as ArrayList<Int>?)
        this.omFactor = (doc.get("om_factor") as Long?)?.toInt()
        this.primaryFocusName = (doc.get("primary_focus_name") as String?)
        this.startDate = (doc.get("start_date") as Timestamp?)
        this.styles = (doc.get("styles") as String?)
        this.teaserText = (doc.get("teaser_text") as String?)
        this.textOnlyDescription = (doc.get("text_only_description") as String?)
        this.title = (doc.get("title") as String?)

        // Publication time prefers the start date and falls back to the creation time, staying
        // null only when both are absent.
        this.publishedAt = startDate ?: createdAt

        val articlesList: ArrayList<ArticleVO> = ArrayList()
        val recipesList: ArrayList<ArticleVO> = ArrayList()

        val unitsList: ArrayList<ProgramUnitVO> = ArrayList()
        // unitIndex counts units in list order to give a 1-based readable number, and
        // lastProgramUnitVO holds the previous unit so the two can be linked. For units with index
        // 0, 1 and 2, the readable numbers become 1, 2 and 3, unit 0 gets nextIndex 1 and unit 1
        // gets previousIndex 0.
        var unitIndex = 0
        var lastProgramUnitVO: ProgramUnitVO? = null
        (doc.get("units") as ArrayList<Map<String, Any>>?)?.forEach { _unitDataMap ->
            ProgramUnitVO(context, _unitDataMap).let {
                unitIndex++
                it.readableUnitIndex = unitIndex
                unitsList.add(it)
                // The first unit has no predecessor, so its previousIndex, like the last unit's
                // nextIndex, is left as ProgramUnitVO set it.
                if (lastProgramUnitVO != null) {
                    lastProgramUnitVO!!.nextIndex = it.index
                    it.previousIndex = lastProgramUnitVO!!.index
                }
                lastProgramUnitVO = it
                // Articles and recipes are appended in unit order, and duplicates are kept.
                it.articles?.forEach { articleVO ->
                    articlesList.add(articleVO)
                }
                it.recipes?.forEach { recipeVO ->
                    recipesList.add(recipeVO)
                }
            }
        }

        // These lists are assigned even when the document has no units, so they end up empty
        // rather than null.
        this.units = unitsList
        this.articles = articlesList
        this.recipes = recipesList
    }

    /**
     * Fills the localized duration template with the number of units.
     */
    fun getDuration(context: Context): String {
        return String.format(
                context.getString(
                        R.string.program_list_duration
                ),
                units?.size,
        )
    }

    /**
     * Sort key equal to the unit count, or 0 when units is null.
     */
    fun sortByDuration() = units?.size ?: 0

    /**
     * Sort key taken from the last entry of level, or -1 when level is null.
     */
    fun sortByLevel() = level?.last { true } ?: -1

    companion object {

        @JvmField val CREATOR = object : Parcelable.Creator<ProgramVO> {
            override fun createFromParcel(`in`: Parcel): ProgramVO {
                `in`.readInt()
                return ProgramVO()
            }

            override fun newArray(size: Int) = arrayOfNulls<ProgramVO>(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }
}
