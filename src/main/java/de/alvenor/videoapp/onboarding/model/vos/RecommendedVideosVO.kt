/*
 * Gson-mapped holder for the recommended_videos JSON array of integer ids, left null when that key
 * is missing.
 */
package de.alvenor.videoapp.onboarding.model.vos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class RecommendedVideosVO(

    @SerializedName("recommended_videos")
    @Expose
    var recommendedVideos: List<Int>? = null


) : Serializable
