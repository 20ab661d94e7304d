/*
 * Teacher data that serves as a filter option; unlike the other models, its fields carry no Expose
 * marking.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

data class NewYeTeacher(
    @JvmField val id: Int,
    @JvmField val firstname: String?,
    @JvmField val lastname: String?,
    @JvmField val short_description: String?,
    @JvmField val style_color: String?,
    @JvmField val image_url: String?,
    @JvmField var disabled: Boolean = false,
): BaseFilterOption() {
    /**
     * Creates a placeholder teacher with id -1, all text fields null and disabled false.
     */
    constructor() : this(-1, null, null, null, null, null)
}
