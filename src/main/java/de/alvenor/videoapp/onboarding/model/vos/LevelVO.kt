/*
 * Describes a user level read from JSON: a name, a headline, a list of user_level numbers and
 * optional recommended video ids.
 */
package de.alvenor.videoapp.onboarding.model.vos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class LevelVO(
    @JvmField
    @Expose
    @SerializedName("level_name")
    var levelName: String?,
    @JvmField
    @Expose
    @SerializedName("user_level")
    var userLevel: List<Int>?,
    @JvmField
    @Expose
    @SerializedName("headline")
    var headline: String?,
    @JvmField
    @Expose
    @SerializedName("recommended_videos")
    var recommendedVideos: List<Int>? = null
) : Serializable
