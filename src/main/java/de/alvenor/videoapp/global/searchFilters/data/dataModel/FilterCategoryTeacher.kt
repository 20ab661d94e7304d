/*
 * Teacher filter option with name, description, colour and image fields on top of the inherited
 * id, label and disabled flag.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.firebase.firestore.Exclude

data class FilterCategoryTeacher(
    val firstname: String? = null,
    val lastname: String? = null,
    val short_description: String? = null,
    var style_color: String? = null,
    val image_url: String? = null,
) : BaseFilterOptionResponse() {
    @get:Exclude
    var popularIndex = -1

    @get:Exclude
    var ordinaryIndex = -1

    @get:Exclude
    var isPopular = false

}
