package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.firebase.firestore.Exclude

data class FilterCategoryTeacher(
    val firstname: String? = null,
    val lastname: String? = null,
    val short_description: String? = null,
    var style_color: String? = null,
    val image_url: String? = null,
) : BaseFilterOptionResponse() {
    @Exclude
    var popularIndex = -1

    @Exclude
    var ordinaryIndex = -1

    @Exclude
    var isPopular = false

}
