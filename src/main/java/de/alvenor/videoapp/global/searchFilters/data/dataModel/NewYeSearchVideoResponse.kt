/*
 * Holds a search reply's video count and its videos as integers, both null when absent.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

import com.google.gson.annotations.Expose
import java.io.Serializable

data class NewYeSearchVideoResponse(
    @Expose @JvmField val video_count: Int?,
    @Expose @JvmField val videos: List<Int>?,
): Serializable
