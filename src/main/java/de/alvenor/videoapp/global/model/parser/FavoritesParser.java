/*
 * Reads an integer array from a JSON object into a list of ids, using the key favorite_videos by
 * default or a key a subclass passes in.
 */
package de.alvenor.videoapp.global.model.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesParser {

    private final String listKey;

    public FavoritesParser() {
        this("favorite_videos");
    }

    /**
     * For other responses that hold a list of video ids under listKey.
     */
    protected FavoritesParser(String listKey) {
        this.listKey = listKey;
    }

    public List<Integer> parse(JSONObject jsonObj) {

        List<Integer> favorites = new ArrayList<Integer>();
        try {
            JSONArray jsonArray = jsonObj.getJSONArray(listKey);

            for (int i = 0; i < jsonArray.length(); ++i) {
                favorites.add(jsonArray.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return favorites;
    }
}
