/*
 * Display values for one video category row in MyVideosCategoriesAdapter. Only videosCountText can
 * be reassigned.
 */
package de.alvenor.videoapp.myAlvenor.models

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO

data class MyVideosDataView(
    val categoryVO: FirestoreCategoryVO,
    val name: String,
    val imageResourceId: Int,
    var videosCountText: String,
)
