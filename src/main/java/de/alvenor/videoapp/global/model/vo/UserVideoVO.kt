/*
 * Pairs video ids, which Gson maps from "ids", with an image string, and is Java Serializable.
 */
package de.alvenor.videoapp.global.model.vo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserVideoVO(
    @JvmField @SerializedName("ids") @Expose var videoIds: ArrayList<Int>,
    @JvmField var image: String?) : Serializable
