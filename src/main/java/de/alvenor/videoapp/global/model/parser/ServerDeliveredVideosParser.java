/*
 * Maps a whole JSON response onto UserVideosResponse with Gson by turning the JSONObject back into
 * text; the latest result is also kept in a field.
 */
package de.alvenor.videoapp.global.model.parser;

import com.google.gson.Gson;

import de.alvenor.videoapp.global.model.api.response.UserVideosResponse;

import org.json.JSONObject;

public class ServerDeliveredVideosParser {

    private UserVideosResponse userVideos;

    public UserVideosResponse getParsedVideoIds(JSONObject completeJson) {

        Gson gson = new Gson();
        userVideos = gson.fromJson(String.valueOf(completeJson), UserVideosResponse.class);
        return userVideos;

    }
}
