/*
 * Serializable Gson model pairing a nullable video count with a nullable list of integers.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose

import java.io.Serializable

data class VideoSearchResponse(
    @Expose val video_count: Int?,
    @Expose val videos: List<Int>?
) : Serializable
