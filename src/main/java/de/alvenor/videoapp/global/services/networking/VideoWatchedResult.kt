/*
 * Parses a JSON watched-video response into three nullable fields. Only the first object of the
 * "watched_videos" array is read, and any missing level or key leaves fields null, which isEmpty
 * then reports.
 */
package de.alvenor.videoapp.global.services.networking

import org.json.JSONArray
import org.json.JSONObject

class VideoWatchedResult()
{
    var videoVersionId: String? = null
    var unitComplete: Boolean? = null
    var programComplete: Boolean? = null

    /**
     * True when any one of the three fields is null, so a partly filled result also counts as
     * empty.
     */
    fun isEmpty(): Boolean
    {
        return videoVersionId == null || unitComplete == null || programComplete == null
    }

    constructor(data: JSONObject) : this()
    {
        if(data.has(COLLECTION))
        {
            // The safe cast leaves every field null when the key holds something other than an
            // array.
            val dataArray = data.get(COLLECTION) as? JSONArray
            if(dataArray != null && dataArray.length() > 0)
            {
                val dataObject = dataArray.get(0) as? JSONObject
                if(dataObject != null)
                {
                    if(dataObject.has(VERSION)) videoVersionId = dataObject.getString(VERSION)
                    if(dataObject.has(UNIT_COMPLETE)) unitComplete = dataObject.getBoolean(UNIT_COMPLETE)
                    if(dataObject.has(PROGRAM_COMPLETE)) programComplete = dataObject.getBoolean(PROGRAM_COMPLETE)
                }
            }
        }
    }

    companion object
    {
        private const val COLLECTION = "watched_videos"

        private const val VERSION = "video_version"
        private const val UNIT_COMPLETE = "unit_completed"
        private const val PROGRAM_COMPLETE = "program_completed"
    }
}
