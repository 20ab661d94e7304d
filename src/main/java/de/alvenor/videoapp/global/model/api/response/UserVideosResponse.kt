/*
 * Gson maps this response to three UserVideoVO groups: proposed videos, last seen videos and
 * videos rated good. Only fields marked @Expose and named by @SerializedName are bound.
 */
package de.alvenor.videoapp.global.model.api.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import de.alvenor.videoapp.global.model.vo.UserVideoVO

import java.io.Serializable

data class UserVideosResponse (

        @JvmField
        @SerializedName(value = "proposed_videos")
        @Expose
        var proposedVideos: UserVideoVO,

        @JvmField
        @SerializedName(value = "last_seen")
        @Expose
        var latestVideos: UserVideoVO,

        @JvmField
        @SerializedName(value = "rated_good")
        @Expose
        var ratedGoodVideos: UserVideoVO

) : Serializable
