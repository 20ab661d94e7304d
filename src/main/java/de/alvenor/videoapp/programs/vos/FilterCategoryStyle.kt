package de.alvenor.videoapp.programs.vos

import com.google.firebase.firestore.Exclude

/**
 * A yoga style as Firestore holds it; all-default parameters give the no-argument constructor.
 * The excluded fields come from the filter options of the REST API.
 */
data class FilterCategoryStyle(
    val id: Int? = null,
    val label: String? = null,
) {
    @get:Exclude var disabled = false
    @get:Exclude var popularIndex = -1
    @get:Exclude var ordinaryIndex = -1
    @get:Exclude var isPopular = false
}
