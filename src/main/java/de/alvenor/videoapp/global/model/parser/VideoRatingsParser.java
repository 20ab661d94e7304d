package de.alvenor.videoapp.global.model.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the user's ratings, an object of video id to stars.
 */
public class VideoRatingsParser {

    public Map<String, Integer> parse(JSONObject jsonObj) {

        Map<String, Integer> ratings = new HashMap<String, Integer>();
        // An entry that is no integer is only logged and left out.
        Iterator<String> keys = jsonObj.keys();
        while (keys.hasNext()) {
            String videoId = keys.next();
            try {
                ratings.put(videoId, jsonObj.getInt(videoId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ratings;
    }
}
